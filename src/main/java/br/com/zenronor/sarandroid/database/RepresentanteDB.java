/*
 * Stores and reads sales-representative rows in the local SQLite table representante, and sums the
 * flex amounts of open orders. salvar picks insert or update from the id and works on the caller's
 * open connection without closing it. selectSingle, autualizaFlex and consultaFlex each open their
 * own DatabaseHelper and close it before returning. The company id comes from Global.getEmpresa(),
 * and consultaFlex also reads Global.pedido, so both must be set before these methods run. Text
 * columns are bound as ? parameters, while numbers and flags are concatenated into the SQL text.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.vo.Representante;

/**
 * Responsável pelo CRUD da tabela representante no SQLite
 */

public class RepresentanteDB {

    /**
     * An id of 0 marks a new row, and the next id is read as max + 1. For example, existing ids 3
     * and 7 give 8, and an empty table gives 1 because of coalesce. The id is written into obj
     * before the insert runs, so obj keeps it even when insert returns false.
     */
    public boolean salvar(SQLiteDatabase conn, Representante obj) throws Exception {
        if(obj.getId() == 0) {
            Cursor cur = conn.rawQuery("select coalesce(max(id_representante),0)+1 from representante",null);
            if(cur.moveToFirst()){
                obj.setId(cur.getInt(0));
            }
            cur.close();
            return this.insert(obj, conn);
        } else {
            return this.update(obj, conn);
        }
    }

    /**
     * Each numeric fragment carries its own trailing comma except origem_comissao, the last value.
     * Any exception, including a constraint failure, is turned into a false result instead of
     * being thrown.
     */
    private boolean insert(Representante obj, SQLiteDatabase conn) throws Exception {
        try {
            String id_representante = obj.getId() + ",";
            String id_empresa = Global.getEmpresa().getId() + ",";
            String codigo = obj.getCodigo() + ",";
            String nome = "?,";
            String password = "?,";
            String taxa_comissao = obj.getTaxaComissao() + ",";
            String forma_pag = "?,";
            String cod_superv = obj.getCodSupervisor() + ",";
            String taxa_com_super = obj.getTaxaComissaoSupervisor() + ",";
            String forma_pag_super = "?,";
            String desconto_maximo = obj.getDescontoMaximo() + ",";
            String valor_ped_minimo = obj.getValorPedMinimo() + ",";
            // The flag is stored as 1 or 0, and selectSingle treats only 1 as true when reading it
            // back.
            String permite_flex = (obj.isPermiteFlex() ? 1 : 0) + ",";
            String saldo_flex = obj.getSaldoFlex() + ",";
            String desc_rateio_comissao = obj.getDescRateioComissao() + ",";
            String origem_comissao = obj.getOrigemComissao() + "";

            // The four ? placeholders are filled in array order: nome, password, forma_pag and
            // forma_pag_super. A null forma_pag is stored as an empty string, but forma_pag_super
            // is bound as is.
            conn.execSQL("insert into representante" +
            "( id_representante" +
            ", id_empresa" +
            ", codigo" +
            ", nome" +
            ", password" +
            ", taxa_comissao" +
            ", forma_pag" +
            ", cod_superv" +
            ", taxa_com_super" +
            ", forma_pag_super" +
            ", desconto_maximo" +
            ", valor_ped_minimo" +
            ", permite_flex" +
            ", saldo_flex" +
            ",desc_rateio_comissao" +
            ", origem_comissao)" +
            " VALUES(" + id_representante + id_empresa + codigo + nome + password + taxa_comissao +
                        forma_pag + cod_superv + taxa_com_super + forma_pag_super + desconto_maximo +
                        valor_ped_minimo + permite_flex + saldo_flex + desc_rateio_comissao + origem_comissao + ");",
                    new Object[]{obj.getNome(), obj.getPassword(), obj.getFormaPagComissao() == null ? "" : obj.getFormaPagComissao(), obj.getFormaPagSupervisor()});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rewrites every column of the row with obj's id. id_empresa is taken from the active company,
     * not from obj. A null forma_pag is bound unchanged here, unlike in insert. The method still
     * returns true when no row has that id, because execSQL reports no affected-row count.
     */
    private boolean update(Representante obj, SQLiteDatabase conn) throws Exception {
        try {
            // Each fragment starts with whitespace so it does not run into the previous token when
            // concatenated. The tabs only format the SQL text.
            String id_empresa = "   SET id_empresa " +
                    "\t  \t\t= " + Global.getEmpresa().getId() + ",";
            String codigo = "       codigo\t\t\t    = " + obj.getCodigo() + ",";
            String nome = "       nome                 = ?,";
            String senha = " \t   password             = ?,";
            String taxa_comissao = " \t   taxa_comissao        = " + obj.getTaxaComissao() + ",";
            String forma_pag = "\t   forma_pag            = ?,";
            String cod_supervisor =  " \t   cod_superv           = " + obj.getCodSupervisor() + ",";
            String taxa_com_supervisor =  " \t   taxa_com_super       = " + obj.getTaxaComissaoSupervisor() + ",";
            String forma_pag_super =  " \t   forma_pag_super      = ?,";
            String desconto_maximo =  " \t   desconto_maximo      = " + obj.getDescontoMaximo() + ",";
            String valor_ped_minimo =  " \t   valor_ped_minimo     = " + obj.getValorPedMinimo() + ",";
            String permite_flex =  " \t   permite_flex         = " + (obj.isPermiteFlex() ? 1 : 0) + ",";
            String saldo_flex =  " \t   saldo_flex \t        = " + obj.getSaldoFlex() + ",";
            String desc_rateio_comissao =  " \t   desc_rateio_comissao = " + obj.getDescRateioComissao() + ",";
            String origem_comissao =  "       origem_comissao      = " + obj.getOrigemComissao();
            String where = " WHERE id_representante     = " + obj.getId() + ";";

            conn.execSQL("UPDATE representante" +
                    id_empresa +
                    codigo +
                    nome +
                    senha +
                    taxa_comissao +
                    forma_pag +
                    cod_supervisor +
                    taxa_com_supervisor +
                    forma_pag_super +
                    desconto_maximo +
                    valor_ped_minimo +
                    permite_flex + saldo_flex +
                    desc_rateio_comissao +
                    origem_comissao + where,
                    new Object[]{obj.getNome(), obj.getPassword(), obj.getFormaPagComissao(), obj.getFormaPagSupervisor()});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * where is raw SQL placed after WHERE, and null means no filter. LIMIT 1 keeps only the first
     * matching row, and the method returns null when nothing matches. The id_empresa column is
     * selected but not copied into the result.
     */
    public Representante selectSingle(Context context, String where) throws Exception {
        final DatabaseHelper mDbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        StringBuilder sql = new StringBuilder("SELECT")
                .append(" id_representante,")
                .append(" id_empresa,")
                .append(" codigo,")
                .append(" nome,")
                .append(" password,")
                .append(" taxa_comissao,")
                .append(" forma_pag,")
                .append(" cod_superv,")
                .append(" taxa_com_super,")
                .append(" forma_pag_super,")
                .append(" desconto_maximo,")
                .append(" valor_ped_minimo,")
                .append(" permite_flex,")
                .append(" saldo_flex,")
                .append(" desc_rateio_comissao,")
                .append(" origem_comissao")
                .append(" FROM representante");
        if(where != null)
            sql.append(" WHERE " + where);
        final String SQL_REPRESENTANTE = sql.append(" LIMIT 1;").toString();

        Representante retorno = null;
        Cursor cur = db.rawQuery(SQL_REPRESENTANTE, null);
        if (cur.moveToFirst()) {
            retorno = new Representante();
            // Cursor indexes follow the SELECT list order above, so adding or reordering a column
            // means shifting these indexes.
            retorno.setId(cur.getInt(0));
            retorno.setCodigo(cur.getInt(2));
            retorno.setNome(cur.getString(3));
            retorno.setPassword(cur.getString(4));
            retorno.setTaxaComissao(cur.getDouble(5));
            retorno.setFormaPagComissao(cur.getString(6));
            retorno.setCodSupervisor(cur.getInt(7));
            retorno.setTaxaComissaoSupervisor(cur.getDouble(8));
            retorno.setFormaPagSupervisor(cur.getString(9));
            retorno.setDescontoMaximo(cur.getDouble(10));
            retorno.setValorPedMinimo(cur.getDouble(11));
            retorno.setPermiteFlex(cur.getInt(12) == 1);
            retorno.setSaldoFlex(cur.getDouble(13));
            retorno.setDescRateioComissao(cur.getDouble(14));
            retorno.setOrigemComissao(cur.getInt(15));
        }
        cur.close();
        db.close();
        mDbHelper.close();
        return retorno;
    }

    /**
     * Changes only saldo_flex for rep's id. Only an SQLException becomes false, and other
     * exceptions propagate. The finally block closes the database on both paths.
     */
    public boolean autualizaFlex(Context context, Representante rep) throws Exception{
        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sSql = "UPDATE representante " +
                "  SET saldo_flex = " + rep.getSaldoFlex() + " " +
                " WHERE id_representante = " + rep.getId() + ";";
        try{
            db.execSQL(sSql);
        } catch (SQLException e){
            return false;
        } finally {
            db.close();
            dbHelper.close();
        }
        return true;
    }

    /**
     * Returns {sum of negative per-order flex totals, sum of positive ones}. It covers orders with
     * status <= 1, permite_flex = 1, the active company, and any id except Global.pedido's. Two
     * grouped SELECTs are joined by UNION ALL, and the second column tags each row 1 (negative) or
     * 2 (positive). For example, order A with items -2.5 and 1 adds -1.5 to ret[0], and order B
     * with 3 adds 3 to ret[1]. An order totalling exactly 0 matches neither HAVING.
     */
    public double[] consultaFlex(Context context) throws Exception {
        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        double[] ret = new double[]{0,0};

        StringBuilder sql = new StringBuilder("SELECT")
        .append(" sum(round(peditem.vl_flex, 3)), 1")
        .append(" FROM pedido")
        .append(" JOIN peditem ON (peditem.id_pedido = pedido.id_pedido)")
        .append(" WHERE pedido.status <= 1")
        .append("   AND pedido.permite_flex = 1")
        .append("   AND pedido.id_empresa = " + Global.getEmpresa().getId())
        .append("   AND NOT pedido.id_pedido = " + Global.pedido.getId())
        .append(" GROUP BY pedido.id_pedido")
        .append(" HAVING sum(peditem.vl_flex) < 0 UNION ALL SELECT");

        String sqlFlex = sql.append(" sum(round(peditem.vl_flex, 3)), 2")
        .append(" FROM pedido")
        .append(" JOIN peditem ON (peditem.id_pedido = pedido.id_pedido)")
        .append(" WHERE pedido.status <= 1")
        .append("   AND pedido.permite_flex = 1")
        .append("   AND pedido.id_empresa = " + Global.getEmpresa().getId())
        .append("   AND NOT pedido.id_pedido = " + Global.pedido.getId())
        .append(" GROUP BY pedido.id_pedido")
        .append(" HAVING sum(peditem.vl_flex) > 0")
        .toString();

        Cursor cur = db.rawQuery(sqlFlex, null);
        // A row tagged 1 adds to ret[0]; every other tag adds to ret[1].
        while (cur.moveToNext()){
            if(cur.getInt(1) == 1){//Flex negativo
                ret[0] += cur.getDouble(0);
                continue;
            } else {
                ret[1] += cur.getDouble(0);
            }
        }
        cur.close();
        db.close();
        dbHelper.close();
        return ret;
    }
}

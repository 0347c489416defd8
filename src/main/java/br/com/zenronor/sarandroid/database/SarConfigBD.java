/*
 * Keeps one sarcfg configuration row per company, keyed by the id_empresa of Global.getEmpresa().
 * salvar checks whether that row exists and then calls update or insert on the same writable
 * connection. select(Context) opens and closes its own database, while select(SQLiteDatabase)
 * reads through the caller's connection and leaves it open. Boolean settings are stored as 1 or 0,
 * and only 1 reads back as true. Insert and update errors are rethrown as a plain Exception
 * carrying only the message.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.vo.SarConfig;

public class SarConfigBD {

    /**
     * Only the presence of a row matters here, not the id it returns. The cursor is closed before
     * the write so the same connection can run the insert or update.
     */
    public void salvar(Context context, SarConfig sarConfig) throws Exception {
        final DatabaseHelper mDbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        String sql = "SELECT id_empresa FROM sarcfg WHERE id_empresa = " + Global.getEmpresa().getId();
        Cursor cur = db.rawQuery(sql, null);

        boolean existe = cur.moveToNext();
        cur.close();
        if(existe) {
            this.update(sarConfig, db);
        } else {
            this.insert(sarConfig, db);
        }
        db.close();
        mDbHelper.close();
    }

    /**
     * The column list and the value list must stay in the same order, since values are positional.
     * id_empresa comes from Global, not from sarConfig.
     */
    private void insert(SarConfig sarConfig, SQLiteDatabase db) throws Exception {
        StringBuilder sql = new StringBuilder("INSERT INTO sarcfg(");
        sql.append("id_empresa,");
        sql.append(" bloq_novo_cliente,");
        sql.append(" bloq_preco_pedido,");
        sql.append(" bloq_desc_pedido,");
        sql.append(" ativa_grupost,");
        sql.append("ativar_prod_pauta,");
        sql.append(" dias_bloq_credito,");
        sql.append(" preco_padrao,");
        sql.append(" preco_com_ipi,");
        sql.append(" bloq_preco_promocional,");
        sql.append(" bloq_formapag_cliente,");
        sql.append(" bloq_limite_credito");
        sql.append(") VALUES (");
        sql.append(Global.getEmpresa().getId() + ",");
        sql.append((sarConfig.isBloqNovoCliente() ? 1 : 0) + ",");
        sql.append((sarConfig.isBloqPrecoPedido() ? 1 : 0) + ",");
        sql.append((sarConfig.isBloqDescontoPedido() ? 1 : 0) + ",");
        sql.append((sarConfig.isGrupoST() ? 1 : 0) + ",");
        sql.append((sarConfig.isProdPauta() ? 1 : 0) + ",");
        sql.append(sarConfig.getDiasBloqueioCredito() + ",");
        sql.append(sarConfig.getPrecoPadrao() + ",");
        sql.append((sarConfig.isPrecoComIpi() ? 1 : 0) + ",");
        sql.append((sarConfig.isBloqPrecoPromocional() ? 1 : 0) + ",");
        sql.append((sarConfig.isBloqFormapagCliente() ? 1 : 0) + ",");
        sql.append((sarConfig.isBloqLimiteCredito() ? 1 : 0));
        sql.append(");");

        try {
            db.execSQL(sql.toString());
        } catch (Exception e) {
            // Only the localized message survives; the original exception type and stack trace are
            // not kept.
            throw new Exception(e.getLocalizedMessage());
        }
    }

    /**
     * Overwrites every setting of the active company's row and leaves id_empresa itself unchanged.
     */
    private void update(SarConfig sarConfig, SQLiteDatabase db) throws Exception {
        StringBuilder sql = new StringBuilder("UPDATE sarcfg");
        sql.append("   SET bloq_novo_cliente      = " + (sarConfig.isBloqNovoCliente() ? 1 : 0));
        sql.append(",       bloq_preco_pedido      = " + (sarConfig.isBloqPrecoPedido() ? 1 : 0));
        sql.append(",       bloq_desc_pedido       = " + (sarConfig.isBloqDescontoPedido() ? 1 : 0));
        sql.append(",       ativa_grupost          = " + (sarConfig.isGrupoST() ? 1 : 0));
        sql.append(",       ativar_prod_pauta      = " + (sarConfig.isProdPauta() ? 1 : 0));
        sql.append(",       dias_bloq_credito      = " + sarConfig.getDiasBloqueioCredito());
        sql.append(",       preco_padrao           = " + sarConfig.getPrecoPadrao());
        sql.append(",       preco_com_ipi          = " + (sarConfig.isPrecoComIpi() ? 1 : 0));
        sql.append(",       bloq_preco_promocional = " + (sarConfig.isBloqPrecoPromocional() ? 1 : 0));
        sql.append(",       bloq_formapag_cliente  = " + (sarConfig.isBloqFormapagCliente() ? 1 : 0));
        sql.append(",       bloq_limite_credito    = " + (sarConfig.isBloqLimiteCredito() ? 1 : 0));
        sql.append(" WHERE id_empresa = " + Global.getEmpresa().getId());

        try {
            db.execSQL(sql.toString());
        } catch (Exception e) {
            throw new Exception(e.getLocalizedMessage());
        }
    }

    /**
     * Returns null when the active company has no sarcfg row. Otherwise each flag is true only
     * when its column holds 1.
     */
    public SarConfig select(Context context) throws Exception {
        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "SELECT id_empresa, bloq_novo_cliente," +
                "       bloq_preco_pedido, bloq_desc_pedido, ativa_grupost," +
                "       ativar_prod_pauta, dias_bloq_credito, preco_padrao, preco_com_ipi, bloq_preco_promocional, bloq_formapag_cliente, bloq_limite_credito " +
                " FROM sarcfg WHERE id_empresa = " + Global.getEmpresa().getId();
        SarConfig retorno = null;
        Cursor cur = db.rawQuery(sql, null);
        if (cur.moveToNext()) {
            retorno = new SarConfig();
            retorno.setIdEmpresa(cur.getInt(0));
            retorno.setBloqNovoCliente(cur.getInt(1) == 1);
            retorno.setBloqPrecoPedido(cur.getInt(2) == 1);
            retorno.setBloqDescontoPedido(cur.getInt(3) == 1);
            retorno.setGrupoST(cur.getInt(4) == 1);
            retorno.setProdPauta(cur.getInt(5) == 1);
            retorno.setDiasBloqueioCredito(cur.getInt(6));
            // preco_padrao is read as an int, matching the numeric value written by insert and
            // update.
            retorno.setPrecoPadrao(cur.getInt(7));
            retorno.setPrecoComIpi(cur.getInt(8) == 1);
            retorno.setBloqPrecoPromocional(cur.getInt(9) == 1);
            retorno.setBloqFormapagCliente(cur.getInt(10) == 1);
            retorno.setBloqLimiteCredito(cur.getInt(11) == 1);
        }
        cur.close();
        db.close();
        dbHelper.close();
        return retorno;
    }

    /**
     * Uses the same query and mapping as the overload above, but on a connection the caller
     * already holds. Only the cursor is closed, so the caller stays responsible for the database.
     */
    public SarConfig select(SQLiteDatabase db) throws Exception {
        String sql = "SELECT id_empresa, bloq_novo_cliente," +
                "       bloq_preco_pedido, bloq_desc_pedido, ativa_grupost," +
                "       ativar_prod_pauta, dias_bloq_credito, preco_padrao, preco_com_ipi, bloq_preco_promocional, bloq_formapag_cliente, bloq_limite_credito " +
                " FROM sarcfg WHERE id_empresa = " + Global.getEmpresa().getId();
        SarConfig retorno = null;
        Cursor cur = db.rawQuery(sql, null);
        if (cur.moveToNext()) {
            retorno = new SarConfig();
            retorno.setIdEmpresa(cur.getInt(0));
            retorno.setBloqNovoCliente(cur.getInt(1) == 1);
            retorno.setBloqPrecoPedido(cur.getInt(2) == 1);
            retorno.setBloqDescontoPedido(cur.getInt(3) == 1);
            retorno.setGrupoST(cur.getInt(4) == 1);
            retorno.setProdPauta(cur.getInt(5) == 1);
            retorno.setDiasBloqueioCredito(cur.getInt(6));
            retorno.setPrecoPadrao(cur.getInt(7));
            retorno.setPrecoComIpi(cur.getInt(8) == 1);
            retorno.setBloqPrecoPromocional(cur.getInt(9) == 1);
            retorno.setBloqFormapagCliente(cur.getInt(10) == 1);
            retorno.setBloqLimiteCredito(cur.getInt(11) == 1);
        }
        cur.close();
        return retorno;
    }
}

/*
 * Saves, loads and deletes the items of an order in table peditem. salvar chooses insert for an
 * item whose id is 0 and update otherwise. Both take the order id from Global.pedido, so that
 * global must hold the current order before saving. Writes build literal SQL, quote text through
 * escapar, and report failure by returning false. selectAllFull and selectFull read rows joined
 * with produto by column position and rebuild each ItemPedido with its Produto; when given a null
 * db they open and close their own connection.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.vo.ItemPedido;
import br.com.zenronor.sarandroid.vo.Produto;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no fields; each call works on the connection it is given or opens for itself.
 */
public class ItemPedidoDB {

    // insere o item se ainda nao tem id, senao atualiza
    public boolean salvar(SQLiteDatabase db, ItemPedido itemPedido) throws Exception {
        // The result is whatever insert or update returns: true once the statement ran, false if
        // building or running it threw.
        if (itemPedido.getId() == 0) {
            return insert(itemPedido, db);
        }
        else {
            return update(itemPedido, db);
        }
    }

    /**
     * Makes the same choice as the overload above, but on a writable connection opened for this
     * call and closed before returning. The initial true is always replaced by one of the two
     * branches.
     */
    public boolean salvar(Context context, ItemPedido itemPedido) throws Exception {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        boolean retorno = true;
        if (itemPedido.getId() == 0) {
            retorno = insert(itemPedido, db);
        }
        else {
            retorno = update(itemPedido, db);
        }

        db.close();
        databaseHelper.close();

        return retorno;
    }

    /**
     * Builds one INSERT whose 18 columns and 18 values are matched by position, so a new column
     * needs an entry at the same place in both lists. id_peditem is not listed, so the database
     * assigns the key.
     */
    private boolean insert(ItemPedido itemPedido, SQLiteDatabase db) throws Exception {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("insert into peditem( ");
            builder.append(" id_pedido, ");
            builder.append(" id_produto, ");
            builder.append(" quantidade, ");
            builder.append(" valor, ");
            builder.append(" desconto_p, ");
            builder.append(" desconto_v, ");
            builder.append(" observacao, ");

            builder.append(" preco_pauta, ");
            builder.append(" vl_flex, ");
            builder.append(" vl_liquido, ");
            builder.append(" comissao, ");
            builder.append(" preco_com_ipi, ");
            builder.append(" base_ipi, ");
            builder.append(" vl_ipi, ");
            builder.append(" base_icmsst, ");
            builder.append(" vl_icmsst, ");

            builder.append(" num_oc, ");
            builder.append(" item_oc)");

            builder.append(" VALUES(");
            // The order id comes from Global.pedido, not from the item, so every saved item is
            // attached to whichever order is current.
            builder.append(Global.pedido.getId() + ", ");
            // The product must be set. A null product throws here, and the catch below turns that
            // into false.
            builder.append(itemPedido.getProduto().getId() + ", ");
            builder.append(itemPedido.getQuantidade() + ", ");
            builder.append(itemPedido.getValor() + ", ");
            builder.append(itemPedido.getDescontoP() + ", ");
            // The quote after desconto_v opens the observacao literal, which escapar's output
            // fills and the next append closes, because escapar only doubles the quotes inside.
            builder.append(itemPedido.getDescontoV() + ", '");
            builder.append(escapar(itemPedido.getObservacao()) + "', ");

            // campos adicionais
            builder.append(itemPedido.getPrecoPauta() + ",");
            builder.append(itemPedido.getVlFlex() + ",");
            builder.append(itemPedido.getVlLiquido() + ",");
            builder.append(itemPedido.getPercComissao() + ",");
            // Stored as 1 or 0; both selects treat only 1 as true.
            builder.append(itemPedido.isPrecoComIpi() ? 1 : 0);
            builder.append(",");
            builder.append(itemPedido.getBaseIpi() + ",");
            builder.append(itemPedido.getVlIpi() + ",");
            builder.append(itemPedido.getBaseIcmsST() + ",");
            builder.append(itemPedido.getVlIcmsST() + ",");

            // A null num_oc or item_oc becomes the quoted text null. selectAllFull turns that text
            // back into an empty string.
            builder.append("'" + escapar(itemPedido.getNum_oc()) + "',");
            builder.append("'" + escapar(itemPedido.getItem_oc()) + "');");

            Log.d("INSERT DO ITEM", builder.toString());
            db.execSQL(builder.toString());
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();

            return false;
        }
    }

    /**
     * Rewrites every column of the row whose id_peditem equals the item's id, including id_pedido
     * from Global.pedido, so the row is pointed at the current order. An id that matches no row
     * changes nothing and still returns true.
     */
    private boolean update(ItemPedido itemPedido, SQLiteDatabase db) throws Exception {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("UPDATE peditem");
            builder.append("   SET id_pedido     = " + Global.pedido.getId() + ",");
            builder.append("       id_produto    = " + itemPedido.getProduto().getId() + ",");
            builder.append(" \t   quantidade    = " + itemPedido.getQuantidade() + ",");
            builder.append("       valor         = " + itemPedido.getValor() + ",");
            builder.append("       desconto_p    = " + itemPedido.getDescontoP() + ",");
            builder.append("       desconto_v    = " + itemPedido.getDescontoV() + ",");
            builder.append("       observacao    = '" + escapar(itemPedido.getObservacao()) + "', ");

            // campos adicionais
            builder.append("       preco_pauta   = " + itemPedido.getPrecoPauta() + ",");
            builder.append("       vl_flex       = " + itemPedido.getVlFlex() + ",");
            builder.append("       vl_liquido    = " + itemPedido.getVlLiquido() + ",");
            builder.append("       comissao      = " + itemPedido.getPercComissao() + ",");

            builder.append("       preco_com_ipi = " + (itemPedido.isPrecoComIpi() ? 1 : 0) + ",");
            builder.append("       base_ipi      = " + itemPedido.getBaseIpi() + ",");
            builder.append("       vl_ipi        = " + itemPedido.getVlIpi() + ",");
            builder.append("       base_icmsst   = " + itemPedido.getBaseIcmsST() + ",");
            builder.append("       vl_icmsst     = " + itemPedido.getVlIcmsST() + ",");

            builder.append("       num_oc        = '" + escapar(itemPedido.getNum_oc()) + "',");
            builder.append("       item_oc       = '" + escapar(itemPedido.getItem_oc()) + "'");

            builder.append(" WHERE id_peditem    = " + itemPedido.getId() + ";");

            Log.d("UPDATE DO ITEM", builder.toString());
            db.execSQL(builder.toString());

            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();

            return false;
        }
    }

    // dobra as aspas simples para o valor ficar dentro do literal SQL
    private static String escapar(Object valor) {
        // String.valueOf turns null into the four letters null. For example, it's becomes it''s;
        // callers add the enclosing quotes.
        return String.valueOf(valor).replace("'", "''");
    }

    // se db for nulo, abre e fecha uma conexao propria
    public List<ItemPedido> selectAllFull(Context contexto, SQLiteDatabase db, String where) throws Exception {
        List<ItemPedido> lista = new ArrayList<ItemPedido>();

        DatabaseHelper helper = null;

        if (db == null) {
            helper = new DatabaseHelper(contexto);
            db = helper.getReadableDatabase();
        }

        StringBuilder builder = new StringBuilder();
        // Values are read by position: 0 to 7 are the item, 8 to 24 the product, and 25 to 46
        // mixed item and product fields. Indexes 1, 2 and 9 are selected but not read, and any
        // column added here shifts every index after it.
        builder.append("SELECT ");
        builder.append(" A.id_peditem, ");
        builder.append(" A.id_pedido, ");
        builder.append(" A.id_produto, ");
        builder.append(" A.quantidade, ");
        builder.append(" A.valor, ");
        builder.append(" A.desconto_p, ");
        builder.append(" A.desconto_v, ");
        builder.append(" A.observacao, ");
        // BUSCANDO DO PRODUTO
        builder.append(" B.id_produto, ");
        builder.append(" B.id_empresa, ");
        builder.append(" B.id_erp, ");
        builder.append(" B.codigo, ");
        builder.append(" B.referencia, ");
        builder.append(" B.nome, ");
        builder.append(" B.descr_det, ");
        builder.append(" B.ativo, ");
        builder.append(" B.cod_barra, ");
        builder.append(" B.unidade, ");
        builder.append(" B.tipo, ");
        builder.append(" B.valor1, ");
        builder.append(" B.valor2, ");
        builder.append(" B.valor3, ");
        builder.append(" date(B.dt_atual), ");
        builder.append(" b.grupo_st, ");
        builder.append(" B.md5, ");

        builder.append(" a.preco_pauta, ");
        builder.append(" a.vl_flex, ");
        builder.append(" a.vl_liquido, ");
        builder.append(" a.comissao, ");
        builder.append(" a.preco_com_ipi, ");
        builder.append(" a.base_ipi, ");
        builder.append(" a.vl_ipi, ");
        builder.append(" b.tx_comissao, ");
        builder.append(" b.aliq_ipi, ");
        builder.append(" a.base_icmsst, ");
        builder.append(" a.vl_icmsst,");

        builder.append("b.cod_st, ");
        builder.append("b.qtd_volume, ");
        builder.append("b.qtd_estoque, ");
        builder.append("b.classe, ");

        builder.append(" b.lote_multiplo, ");
        builder.append(" b.permite_dif_lote,");

        builder.append(" a.num_oc, ");
        builder.append(" a.item_oc, ");
        // These two columns have no alias, so SQLite resolves them by name across the two joined
        // tables; both are read into the product.
        builder.append(" desc_ipi_bc, ");
        builder.append(" tx_desc_lote, ");

        builder.append(" B.vol_m3 ");

        builder.append(" FROM peditem A ");
        builder.append(" LEFT OUTER JOIN ");
        builder.append(" produto B ");
        builder.append(" ON(B.id_produto = A.id_produto) ");
        // where is raw SQL appended after WHERE, for example A.id_pedido = 5. A null where returns
        // every item of every order.
        if (where != null) {
            builder.append(" WHERE ");
            builder.append(where);
        }
        builder.append(" ORDER BY A.id_peditem");

        Cursor cursor = db.rawQuery(builder.toString(), null);

        // Each row yields a new ItemPedido and a new Produto, and the product is attached only
        // after all its fields are set.
        while (cursor.moveToNext()) {

            //Preenchendo os dados do item
            ItemPedido item = new ItemPedido();
            item.setId(cursor.getInt(0));
            item.setQuantidade(cursor.getDouble(3), false);
            item.setValor(cursor.getDouble(4));
            item.setDescontoP(cursor.getDouble(5));
            item.setDescontoV(cursor.getDouble(6));
            item.setObservacao(cursor.getString(7));

            // Preenchendo o produto
            Produto produto = new Produto();
            produto.setId(cursor.getInt(8));
            produto.setIdErp(cursor.getInt(10));
            produto.setCodigo(cursor.getString(11));
            produto.setReferencia(cursor.getString(12));
            produto.setNome(cursor.getString(13));
            produto.setDescrDet(cursor.getString(14));
            produto.setAtivo(cursor.getInt(15) == 1);
            produto.setCodBarra(cursor.getString(16));
            produto.setUnidade(cursor.getString(17));
            produto.setTipo(cursor.getString(18));
            produto.setValor1(cursor.getDouble(19));
            produto.setValor2(cursor.getDouble(20));
            produto.setValor3(cursor.getDouble(21));
            produto.setDtAtual(Util.deformatDateDB(cursor.getString(22)));

            produto.setGrupoST(cursor.getString(23));
            produto.setMd5(cursor.getString(24));

            // campos adicionais
            item.setPrecoPauta(cursor.getDouble(25));
            item.setVlFlex(cursor.getDouble(26));
            item.setVlLiquido(cursor.getDouble(27));
            item.setPercComissao(cursor.getDouble(28));
            item.setPrecoComIpi(cursor.getInt(29) == 1);
            item.setBaseIpi(cursor.getDouble(30));
            item.setVlIpi(cursor.getDouble(31));
            produto.setTxComissao(cursor.getDouble(32));
            produto.setAliqIpi(cursor.getDouble(33));
            item.setBaseIcmsST(cursor.getDouble(34));
            item.setVlIcmsST(cursor.getDouble(35));

            produto.setCodSt(cursor.getInt(36));
            produto.setQtdVolume(cursor.getDouble(37));
            produto.setQtdEstoque(cursor.getDouble(38));
            produto.setClasse(cursor.getString(39));
            produto.setQtdLoteMultiploVenda(cursor.getDouble(40));
            produto.setPermiteVendaDifLote(cursor.getInt(41) == 1);

            // numero e item da ordem de compra; texto "null" vira vazio
            if (cursor.getString(42) != null && cursor.getString(42) != "null" && !cursor.getString(42).equals("null")) {
                item.setNum_oc(cursor.getString(42));
            }
            else {
                item.setNum_oc("");
            }

            if (cursor.getString(43) != null && cursor.getString(43) != "null" && !cursor.getString(43).equals("null")) {
                item.setItem_oc(cursor.getString(43));
            }
            else {
                item.setItem_oc("");
            }

            produto.setDescIpiBc(cursor.getInt(44) == 1);
            produto.setTxDescLote(cursor.getDouble(45));
            produto.setVolM3(cursor.getDouble(46));

            //Colocando o produto no item do pedido
            item.setProduto(produto, false);

            lista.add(item);
        }
        cursor.close();

        // Only a connection opened in this call is closed; a passed db is left open for the
        // caller.
        if (helper != null) {
            db.close();
            helper.close();
        }

        return lista;
    }

    /**
     * Loads one item by id_peditem with the same column layout as selectAllFull, minus vol_m3. If
     * no row matches, the method returns the ItemPedido built on the first line, with none of the
     * setters below called, rather than null.
     */
    public ItemPedido selectFull(Context contexto, SQLiteDatabase db, int idItem) throws Exception {
        ItemPedido item = new ItemPedido();
        DatabaseHelper helper = null;

        if (db == null) {
            helper = new DatabaseHelper(contexto);
            db = helper.getReadableDatabase();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(" A.id_peditem, ");
        builder.append(" A.id_pedido, ");
        builder.append(" A.id_produto, ");
        builder.append(" A.quantidade, ");
        builder.append(" A.valor, ");
        builder.append(" A.desconto_p, ");
        builder.append(" A.desconto_v, ");
        builder.append(" A.observacao, ");
        // BUSCANDO DO PRODUTO
        builder.append(" B.id_produto, ");
        builder.append(" B.id_empresa, ");
        builder.append(" B.id_erp, ");
        builder.append(" B.codigo, ");
        builder.append(" B.referencia, ");
        builder.append(" B.nome, ");
        builder.append(" B.descr_det, ");
        builder.append(" B.ativo, ");
        builder.append(" B.cod_barra, ");
        builder.append(" B.unidade, ");
        builder.append(" B.tipo, ");
        builder.append(" B.valor1, ");
        builder.append(" B.valor2, ");
        builder.append(" B.valor3, ");
        builder.append(" date(B.dt_atual), ");
        builder.append(" b.grupo_st,");
        builder.append("B.md5, ");

        builder.append(" a.preco_pauta, ");
        builder.append(" a.vl_flex, ");
        builder.append(" a.vl_liquido, ");
        builder.append(" a.comissao, ");
        builder.append(" a.preco_com_ipi, ");
        builder.append(" a.base_ipi, ");
        builder.append(" a.vl_ipi, ");
        builder.append(" b.tx_comissao, ");
        builder.append(" b.aliq_ipi, ");
        builder.append(" a.base_icmsst, ");
        builder.append(" a.vl_icmsst, ");

        builder.append("b.cod_st, ");
        builder.append("b.qtd_volume, ");
        builder.append("b.qtd_estoque, ");
        builder.append("b.classe, ");
        builder.append(" b.lote_multiplo, ");
        builder.append(" b.permite_dif_lote,");
        builder.append(" a.num_oc, ");
        builder.append(" a.item_oc, ");
        builder.append(" desc_ipi_bc, ");
        builder.append(" tx_desc_lote");
        builder.append(" FROM peditem A ");
        builder.append(" LEFT OUTER JOIN ");
        builder.append(" produto B ");
        builder.append(" ON(B.id_produto = A.id_produto) ");
        // idItem is an int concatenated into the text, so only a number can reach the SQL here.
        builder.append(" WHERE A.id_peditem = " + idItem);
        builder.append(" ORDER BY A.numero");

        Cursor cursor = null;
        // The try/finally closes the cursor, and any connection opened here, even when a read
        // throws.
        try {
        cursor = db.rawQuery(builder.toString(), null);

        // moveToNext on a fresh cursor moves to the first row; at most one row is read, even if
        // more matched.
        if (cursor.moveToNext()) {

            item.setId(cursor.getInt(0));
            item.setQuantidade(cursor.getDouble(3), false);
            item.setValor(cursor.getDouble(4));
            item.setDescontoP(cursor.getDouble(5));
            item.setDescontoV(cursor.getDouble(6));
            item.setObservacao(cursor.getString(7));

            Produto produto = new Produto();
            produto.setId(cursor.getInt(8));
            produto.setIdErp(cursor.getInt(10));
            produto.setCodigo(cursor.getString(11));
            produto.setReferencia(cursor.getString(12));
            produto.setNome(cursor.getString(13));
            produto.setDescrDet(cursor.getString(14));
            produto.setAtivo(cursor.getInt(15) == 1 ? true : false);
            produto.setCodBarra(cursor.getString(16));
            produto.setUnidade(cursor.getString(17));
            produto.setTipo(cursor.getString(18));
            produto.setValor1(cursor.getDouble(19));
            produto.setValor2(cursor.getDouble(20));
            produto.setValor3(cursor.getDouble(21));
            produto.setDtAtual(Util.deformatDateDB(cursor.getString(22)));

            produto.setGrupoST(cursor.getString(23));
            produto.setMd5(cursor.getString(24));

            // campos adicionais
            item.setPrecoPauta(cursor.getDouble(25));
            item.setVlFlex(cursor.getDouble(26));
            item.setVlLiquido(cursor.getDouble(27));
            item.setPercComissao(cursor.getDouble(28));
            item.setPrecoComIpi(cursor.getInt(29) == 1);
            item.setBaseIpi(cursor.getDouble(30));
            item.setVlIpi(cursor.getDouble(31));
            produto.setTxComissao(cursor.getDouble(32));
            produto.setAliqIpi(cursor.getDouble(33));
            item.setBaseIcmsST(cursor.getDouble(34));
            item.setVlIcmsST(cursor.getDouble(35));

            produto.setCodSt(cursor.getInt(36));
            produto.setQtdVolume(cursor.getDouble(37));
            produto.setQtdEstoque(cursor.getDouble(38));
            produto.setClasse(cursor.getString(39));
            produto.setQtdLoteMultiploVenda(cursor.getDouble(40));
            produto.setPermiteVendaDifLote(cursor.getInt(41) == 1);

            // numero e item da ordem de compra
            item.setNum_oc(cursor.getString(42));
            item.setItem_oc(cursor.getString(43));
            produto.setDescIpiBc(cursor.getInt(44) == 1 ? true : false);
            produto.setTxDescLote(cursor.getDouble(45));

            item.setProduto(produto, false);
        }
        }
        finally {
        if (cursor != null) {
            cursor.close();
        }

        if (helper != null) {
            db.close();
        }

        if (helper != null) {
            helper.close();
        }
        }

        return item;
    }

    /**
     * Deletes by the item's id only. An id of 0, or one with no row, deletes nothing and still
     * returns true. A failure returns false without printing the trace, unlike insert and update.
     */
    public boolean delete(SQLiteDatabase db, ItemPedido itemPedido) throws Exception {
        try {
            StringBuilder builder = new StringBuilder("DELETE FROM peditem ");
            builder.append(" WHERE id_peditem = " + itemPedido.getId() + ";");
            Log.d("asd", builder.toString());
            db.execSQL(builder.toString());
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

}

/*
 * Stores and reads the items of a consulted order in table peditem_consulta. insertAll deletes the
 * order's existing rows and then calls insert once per item. insert builds one literal INSERT,
 * with escapar quoting the text fields. selectAllFull reads rows back joined with produto and
 * rebuilds an ItemPedido with its Produto for each row. The SELECT column order and the cursor
 * indexes must stay aligned, because adding a column shifts every index after it.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.vo.ItemPedido;
import br.com.zenronor.sarandroid.vo.Produto;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no fields; each method works on the SQLiteDatabase it is given, except selectAllFull,
 * which opens its own when given null.
 */
public class ItemPedidoConsultaDB {

    /**
     * Replaces the whole item set of one order: existing rows are deleted first, so a null or
     * empty list leaves the order with no items. insert prints and rethrows a failing item, so the
     * loop stops there and this method throws it.
     */
    public void insertAll(List<ItemPedido> listaPedidoItem, SQLiteDatabase db, int idPedido) throws Exception {

        // apagando os itens do pedido
        db.execSQL("DELETE FROM peditem_consulta WHERE id_pedido_consulta = " + idPedido);

        if (listaPedidoItem != null) {
            for (ItemPedido item : listaPedidoItem) {
                insert(item, db, idPedido);
            }
        }
    }

    /**
     * The order id comes from the parameter, not from a global. Any exception, including a null
     * itemPedido, is printed and rethrown, so the caller can tell a row failed.
     */
    public void insert(ItemPedido itemPedido, SQLiteDatabase db, int _idPedidoConsulta) throws Exception {
        try {
            StringBuilder builder = new StringBuilder();
            // The column list and the VALUES list are matched by position: the 18 names here must
            // line up with the 18 values appended below, in the same order.
            builder.append("insert into peditem_consulta(");
            builder.append(" id_pedido_consulta, ");
            builder.append(" id_produto, ");
            builder.append(" quantidade, ");
            builder.append(" valor, ");
            builder.append(" desconto_p, ");
            builder.append(" desconto_v, ");
            builder.append(" observacao, ");
            builder.append(" preco_pauta, ");

            builder.append(" vl_flex, ");
            builder.append(" comissao, ");
            builder.append(" preco_com_ipi, ");
            builder.append(" base_ipi, ");
            builder.append(" vl_ipi, ");
            builder.append(" base_icmsst, ");
            builder.append(" vl_icmsst, ");
            builder.append(" vl_totliq, ");
            builder.append(" num_oc, ");
            builder.append(" item_oc)");

            builder.append(" VALUES(");
            builder.append(_idPedidoConsulta + ", ");
            // A missing product, or one with an id of 0 or less, makes the boxed value null.
            // StringBuilder writes that as the word null, so SQLite stores NULL. For example, id 7
            // gives 7 and id 0 gives NULL.
            builder.append(itemPedido.getProduto() != null && itemPedido.getProduto().getId() > 0 ? itemPedido.getProduto().getId() : null);
            builder.append(", ");
            // Numeric values go in through their toString, which does not depend on the device
            // locale, so a quantity of 2.5 is written 2.5 and not 2,5.
            builder.append(itemPedido.getQuantidade());
            builder.append(", ");
            builder.append(itemPedido.getValor());
            builder.append(", ");
            builder.append(itemPedido.getDescontoP());
            builder.append(", ");
            builder.append(itemPedido.getDescontoV());
            builder.append(", ");
            // escapar supplies the enclosing quotes itself, so no quote is added around this value
            // here.
            builder.append(escapar(itemPedido.getObservacao()));
            builder.append(", ");
            builder.append(itemPedido.getPrecoPauta());
            builder.append(", ");

            builder.append(itemPedido.getVlFlex());
            builder.append(", ");
            builder.append(itemPedido.getPercComissao());
            builder.append(", ");
            // The flag is stored as 1 or 0; selectAllFull reads it back as true only for 1.
            builder.append(itemPedido.isPrecoComIpi() ? 1 : 0);
            builder.append(",");
            builder.append(itemPedido.getBaseIpi());
            builder.append(", ");
            builder.append(itemPedido.getVlIpi());
            builder.append(", ");
            builder.append(itemPedido.getBaseIcmsST());
            builder.append(", ");
            builder.append(itemPedido.getVlIcmsST());
            builder.append(", ");
            // The item's net value goes to the vl_totliq column of this table, which selectAllFull
            // reads back into the same field.
            builder.append(itemPedido.getVlLiquido());
            builder.append(", ");
            builder.append(escapar(itemPedido.getNum_oc()));
            builder.append(", ");
            builder.append(escapar(itemPedido.getItem_oc()));
            builder.append(");");
            db.execSQL(builder.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    // dobra as aspas simples para o valor ficar dentro do literal SQL
    private static String escapar(Object valor) {
        // A null field is written as SQL NULL. Example: it's becomes 'it''s'.
        return valor == null ? "NULL" : "'" + String.valueOf(valor).replace("'", "''") + "'";
    }

    // se db for nulo, abre e fecha uma conexao propria
    public List<ItemPedido> selectAllFull(Context contexto, SQLiteDatabase db, String where) throws Exception {
        List<ItemPedido> lista = new ArrayList<ItemPedido>();

        DatabaseHelper helper = null;

        // A db passed in stays open for the caller; only a connection opened here is closed at the
        // end.
        if (db == null) {
            helper = new DatabaseHelper(contexto);
            db = helper.getReadableDatabase();
        }

        StringBuilder builder = new StringBuilder();
        // Cursor reads below go by position, not by name. Columns 0 to 7 are the item, 8 to 24 are
        // the product, and 25 to 37 mix item and product fields. Columns 1, 2 and 9 are selected
        // but never read.
        builder.append("SELECT ");
        builder.append(" A.id_peditem_consulta, ");
        builder.append(" A.id_pedido_consulta, ");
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
        // SQLite date() reduces the stored value to YYYY-MM-DD text before it is passed to
        // Util.deformatDateDB.
        builder.append(" date(B.dt_atual), ");
        builder.append(" b.grupo_st, ");
        builder.append(" B.md5, ");

        builder.append(" a.preco_pauta, ");
        builder.append(" a.vl_flex, ");
        builder.append(" a.comissao, ");
        builder.append(" a.preco_com_ipi, ");
        builder.append(" a.base_ipi, ");
        builder.append(" a.vl_ipi, ");
        builder.append(" a.base_icmsst, ");
        builder.append(" a.vl_icmsst, ");

        builder.append(" b.lote_multiplo, ");
        builder.append(" b.permite_dif_lote, ");

        builder.append(" a.vl_totliq, ");

        builder.append(" a.num_oc, ");
        builder.append(" a.item_oc ");

        builder.append(" FROM peditem_consulta A ");
        // The left outer join keeps an item whose product row is missing; its product columns then
        // come back as NULL.
        builder.append(" LEFT OUTER JOIN ");
        builder.append(" produto B ");
        builder.append(" ON(B.id_produto = A.id_produto) ");
        // where is pasted after WHERE as raw SQL, so callers pass a complete condition using the
        // aliases, for example A.id_pedido_consulta = 12. A null where returns every row of every
        // order.
        if (where != null) {
            builder.append(" WHERE ");
            builder.append(where);
        }
        // Ordering by the item key keeps the list order the same from one call to the next.
        builder.append(" ORDER BY A.id_peditem_consulta");

        Cursor cursor = db.rawQuery(builder.toString(), null);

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
            item.setPercComissao(cursor.getDouble(27));
            item.setPrecoComIpi(cursor.getInt(28) == 1);
            item.setBaseIpi(cursor.getDouble(29));
            item.setVlIpi(cursor.getDouble(30));
            item.setBaseIcmsST(cursor.getDouble(31));
            item.setVlIcmsST(cursor.getDouble(32));

            // lote multiplo e permitir vender a partir de diferentes lotes
            produto.setQtdLoteMultiploVenda(cursor.getDouble(33));
            produto.setPermiteVendaDifLote(cursor.getInt(34) == 1);

            // Index 35 is vl_totliq, the column insert fills from getVlLiquido, so the value
            // round-trips.
            item.setVlLiquido(cursor.getDouble(35));
            item.setNum_oc(cursor.getString(36));
            item.setItem_oc(cursor.getString(37));

            //Colocando o produto no item do pedido
            item.setProduto(produto, false);

            lista.add(item);
        }
        cursor.close();

        if (helper != null) {
            db.close();
            helper.close();
        }

        return lista;
    }

}

/*
 * Computes the stock quantity of each product the representative may sell and returns it as
 * Produto objects carrying only ERP id and quantity. A first query reads the company's tp_estoque
 * setting and turns it into the SQL expression for the quantity. The main query joins products
 * with their group, subgroup and stock balance, keeps active products of SAR-integrated groups,
 * and applies the price-list (pauta) filter using codes from PautaAtivaPGSQL. The result is null,
 * not an empty list, when nothing matches.
 */
package br.com.zenronor.sarandroid.postgres;

import android.util.Log;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.vo.Produto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class EstoquePGSQL {

    Connection conn;


    public EstoquePGSQL(Connection conn){
        this.conn = conn;
    }

    public List<Produto> selectAll()throws Exception{
        String sqlTpEstoque =   "SELECT tp_estoque FROM gestao.sarcfg WHERE id_empresa = " + Global.getEmpresa().getIdERP();
        String tp_estoque = null;

        List<Produto> result = null;
        PreparedStatement ps = conn.prepareStatement(sqlTpEstoque);
        ResultSet rs = ps.executeQuery();
        if(rs.next()){
            // Example with qtdade 10, qtd_empenhada 3 and qtd_pedidos 2: E gives 7, P gives 5, Z
            // gives 0, and any other code gives 10.
            tp_estoque = rs.getString("tp_Estoque");
            if(tp_estoque.equals("E"))
                tp_estoque = "d.qtdade-d.qtd_empenhada as qtd_estoque";
            else if(tp_estoque.equals("P"))
                tp_estoque = "d.qtdade-d.qtd_empenhada-d.qtd_pedidos as qtd_estoque";
            else if(tp_estoque.equals("Z"))
                tp_estoque = "0 as qtd_estoque";
            else
                tp_estoque = "d.qtdade as qtd_estoque";
        }else{
            // Without a sarcfg row for the company, raw quantity is used, the same as an unknown
            // code.
            tp_estoque = "d.qtdade as qtd_estoque";
        }
        rs.close();
        ps.close();

        StringBuilder sql = new StringBuilder();
        // Products come from the parent company when one is set, while the balance join uses the
        // company's own id; e.g. a branch with matriz 1 and ERP id 5 lists the products of 1 with
        // the stock of 5.
        int idEmpresa = Global.getEmpresa().getIdMatriz() > 0 ? Global.getEmpresa().getIdMatriz() : Global.getEmpresa().getIdERP();
        sql.append("SELECT a.id_erp," + tp_estoque);
        sql.append("  FROM gestao.produto A" +
                        "  LEFT OUTER JOIN gestao.grupo B ON (a.cod_grupo=b.codigo AND a.id_empresa=b.id_empresa)" +
                        "  LEFT OUTER JOIN gestao.grupo C ON (a.cod_subgrupo=c.codigo AND a.id_empresa=c.id_empresa)");
        // The balance is joined per product and stock location; a product with no balance row gets
        // NULL, which getDouble reads as 0.
        sql.append("  LEFT OUTER JOIN gestao.estsaldo D ON (a.id_erp=d.id_produto AND d.id_empresa=" + Global.getEmpresa().getIdERP() + " AND a.cod_estlocal=d.id_estlocal)");
        // Keeps products whose subgroup is not a variation product, or products linked to another
        // one.
        sql.append(" WHERE (c.produto_variacao = 0 OR a.id_prodvinc > 0)");
        sql.append("   AND a.id_empresa = " + idEmpresa);
        // When ativar_prod_pauta is 0, or the company has no sarcfg row (COALESCE to TRUE), every
        // product passes; otherwise only pauta products that appear in an active pauta pass.
        sql.append("   AND a.id_erp IS NOT NULL" +
                        "    AND a.ativo       = 1" +
                        "   AND (COALESCE((SELECT ativar_prod_pauta=0 FROM gestao.sarcfg");

        // Codigos das pautas ativas, usados para filtrar os produtos de pauta
        PautaAtivaPGSQL pautaAtivaPGSQL = new PautaAtivaPGSQL(this.conn);
        String codigos = pautaAtivaPGSQL.codigosParaSql();

        sql.append("          WHERE id_empresa = " + Global.getEmpresa().getIdERP() + "),TRUE)");
        sql.append("    OR (a.lista_pauta = 1 AND a.id_erp IN(SELECT DISTINCT CASE WHEN m.id_varprod=0 OR m.id_varprod IS NULL THEN m.id_prod ELSE m.id_varprod END" +
                "        FROM gestao.pauxpro M" +
                "        LEFT OUTER JOIN gestao.pauta N ON (m.id_pauta=n.id_pauta)");
        // The codes list is pasted in as is, so the codes must already be formatted for an SQL IN
        // list.
        sql.append("       WHERE n.ativo=1 AND n.codigo IN (" + codigos + ")");
        // Because b and c are tested in WHERE, products whose group or subgroup row is missing are
        // dropped despite the LEFT JOINs.
        sql.append("   )))" +
                "   AND b.int_sar     = 1" +
                "   AND c.int_sar     = 1" +
                " ORDER BY a.id_erp");

        Log.i("SQL ESTOQUE", sql.toString());

        ps = this.conn.prepareStatement(sql.toString());
        rs = ps.executeQuery();
        while (rs.next()){
            // The list is created only on the first row, which is why an empty result is null.
            if(result == null)
                result = new ArrayList<>();

            Produto p = new Produto();
            p.setIdErp(rs.getInt("id_erp"));
            p.setQtdEstoque(rs.getDouble("qtd_estoque"));

            result.add(p);
        }
        rs.close();
        ps.close();

        return result;
    }

}

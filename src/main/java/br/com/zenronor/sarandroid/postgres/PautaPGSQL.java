/*
 * Loads price lists (pautas) and their product prices from PostgreSQL into Pauta and PautaProduto
 * objects for the current company's sales representative. selectAll first gathers active pautas
 * whose code is among the codes assigned to the representative or the configuration. It then
 * merges in pautas reached through the representative's active clients via selectPautaNotExists.
 * For each pauta, one of two product loaders, chosen by versao, fills the items, and both reduce
 * prices to the default price column given by ProdutoPGSQL. Every query shares the one connection
 * passed to the constructor, and product queries run while the outer result set is still open.
 */
package br.com.zenronor.sarandroid.postgres;

import android.content.Context;
import android.util.Log;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.vo.Pauta;
import br.com.zenronor.sarandroid.vo.PautaProduto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PautaPGSQL {
    /**
     * Shared by every query here and also handed to ProdutoPGSQL; no method closes it, so the
     * caller keeps ownership.
     */
    private Connection conn;
    
    public PautaPGSQL(Connection connection) {
        this.conn = connection;
    }
    
    /**
     * Returns active pautas for the representative plus client-linked ones not already present.
     * When maxDataAtual is not null, only the first query is limited to rows whose dt_atual is on
     * or after that date; the client-linked query has no date filter. versao adds optional columns
     * and picks the product loader.
     */
    public List<Pauta> selectAll(Date maxDataAtual, int versao,
    		Context ctx) throws Exception {
        List<Pauta> listaPauta = new ArrayList<Pauta>();

        // Null dates become fixed values: a missing cadastro or start date reads as 1900-01-01 and
        // a missing end date as 2100-01-01, so getDate does not return null for these three
        // columns.
        StringBuilder sql = new StringBuilder(
                "SELECT id_pauta, codigo, ativo, num_pauta, coalesce(dt_cadast, '1900-01-01'::date), "
                + "descricao, obs, coalesce(dt_ini,'1900-01-01'::date), coalesce(dt_fim,'2100-01-01'::date)");

        //Adicionado pauta_exclusiva_cliente na sessão do SQL
    	if (versao >= 540) {
    		sql.append(",pauta_exclusiva_cliente");
    	} else {
    		// The literal 0 keeps the column count fixed, so the order values and discount rates
    		// stay at positions 11 to 20 for every versao.
    		sql.append(",0");
    	}
        
        sql.append(", coalesce(vl_pedido1,0), coalesce(vl_pedido2,0), "
        		+ "coalesce(vl_pedido3,0), coalesce(vl_pedido4,0), "
        		+ "coalesce(vl_pedido5,0), coalesce(tx_desconto1,0), "
        		+ "coalesce(tx_desconto2,0), coalesce(tx_desconto3,0), "
        		+ "coalesce(tx_desconto4,0), coalesce(tx_desconto5,0)");
       
        // Column 21 exists only from versao 756 and pushes bloq_descontos from position 21 to 22,
        // which is why that column is later read by its alias.
        if (versao >= 756) {
        	sql.append(", coalesce(tp_desconto,0)");
        }        
        
        sql.append(", coalesce(bloq_descontos,0) AS bloq_descontos ");
        sql.append("FROM gestao.pauta");
        // Keeps a pauta only when its code is contained in the nine-slot array formed by the
        // vendor's six codes joined with the configuration's three, for the current company and
        // representative; for example, code 7 passes if any of those nine slots holds 7.
        sql.append(" WHERE ativo=1 AND ARRAY[codigo]");
		sql.append(" <@ ANY(SELECT ARRAY[A.cod_pauta1, A.cod_pauta2, A.cod_pauta3, A.cod_pauta4, A.cod_pauta5, A.cod_pauta6] ");
		sql.append("      || ARRAY[B.cod_pauta1, B.cod_pauta2, B.cod_pauta3] ");
		sql.append(" FROM gestao.vendedor AS A, gestao.sarcfg AS B");
		sql.append(" WHERE A.id_empresa = " + Global.getEmpresa().getIdMatriz());
		sql.append("   AND A.codigo = " + Global.getEmpresa().getRepresentante().getCodigo());
		sql.append("   AND B.id_empresa = " + Global.getEmpresa().getIdERP() + ")");
		
        if (maxDataAtual != null) {
            //Realiza o filtro por data informada
            sql.append(" AND dt_atual >='" + Util.formatDateDB(maxDataAtual) + "'");
        }

        Log.i("SQL PAUTA PREÇO", sql.toString());
        
        PreparedStatement psPauta = conn.prepareStatement(sql.toString());
        ResultSet rsPauta = null;
        try {
        rsPauta = psPauta.executeQuery();

        while (rsPauta.next()) {
        	Log.d("ENTROU NO SQL DA PAUTA", "ID: " + rsPauta.getInt(1));
            Pauta obj = new Pauta();
            obj.setId(0);
            obj.setIdErp(rsPauta.getInt(1));
            obj.setCodigo(rsPauta.getInt(2));
            obj.setAtivo(rsPauta.getBoolean(3));
            obj.setNumero(Util.corrigeString(rsPauta.getString(4)));
            obj.setCadastro(rsPauta.getDate(5));
            obj.setDescricao(Util.corrigeString(rsPauta.getString(6)));
            obj.setObservacao(Util.corrigeString(rsPauta.getString(7)));
            obj.setInicio(rsPauta.getDate(8));
            obj.setFim(rsPauta.getDate(9));
            // Before versao 540 column 10 is the literal 0, so the flag keeps the Pauta default.
            if (versao >= 540)
            	obj.setExclusivaCliente((rsPauta.getInt(10)==1?true:false));
            obj.setVlPedido1(rsPauta.getDouble(11));
            obj.setVlPedido2(rsPauta.getDouble(12));
            obj.setVlPedido3(rsPauta.getDouble(13));
            obj.setVlPedido4(rsPauta.getDouble(14));
            obj.setVlPedido5(rsPauta.getDouble(15));
            obj.setTxDesconto1(rsPauta.getDouble(16));
            obj.setTxDesconto2(rsPauta.getDouble(17));
            obj.setTxDesconto3(rsPauta.getDouble(18));
            obj.setTxDesconto4(rsPauta.getDouble(19));
            obj.setTxDesconto5(rsPauta.getDouble(20));
            if (versao >= 756) {
            	obj.setTpDesconto(rsPauta.getInt(21));
            } else {
            	obj.setTpDesconto(0);
            }
            // Read by alias because its index depends on versao; only the value 1 gives true.
            obj.setBloqDescontos(rsPauta.getInt("bloq_descontos") == 1);           
            // From versao 684 items come from the vpauxpro view, which also supplies variation ids
            // and the tp_pauta flag; older servers read pauxpro directly.
            if (versao >= 684) {
            	obj.setList(selectViewPautaProduto(rsPauta.getInt(1),ctx));
            } else {
            	obj.setList(selectPautaProduto(rsPauta.getInt(1)));
            }
            listaPauta.add(obj);
        }

        // contains relies on Pauta.equals, so a pauta equal to one already listed is not added
        // twice.
        List<Pauta> pautaNull = selectPautaNotExists(versao,
        		listaPauta, ctx);
        for (Pauta p : pautaNull) {
            if (!listaPauta.contains(p)) {
                listaPauta.add(p);
            }
        }

        } finally {
            // Closing in finally releases the statement even when a nested product query throws.
            if (rsPauta != null) rsPauta.close();
            psPauta.close();
        }

        return listaPauta;
    }

    /**
     * Reads a pauta's product prices from pauxpro for servers before versao 684. If any operand of
     * the MD5 expression is NULL, PostgreSQL's || yields NULL, so MD5 and the stored md5 are null.
     */
    private List<PautaProduto> selectPautaProduto(int idPauta) throws Exception {
        List<PautaProduto> listaPautaProduto = new ArrayList<PautaProduto>();

        StringBuilder sql = new StringBuilder(
                "SELECT id_prod, preco1, preco2, preco3, " +
                // MD5      id_produto      preco1          preco2          preco3          vl_pauta_icms_st        
                "MD5( id_prod::text || preco1::text || preco2::text || preco3::text || valor_pauta_icms_st::text), " +
                "valor_pauta_icms_st FROM gestao.pauxpro");
        sql.append(" WHERE id_pauta = " + idPauta);
        Log.i("SQL", sql.toString());
        // buscaPrecoPadrao decides which price survives: 1, 2 or 3 keeps only that preco and
        // zeroes the other two, and any other value keeps all three. For example, ordem 2 with
        // preco2 = 12.5 gives valor1 0, valor2 12.5 and valor3 0.
        int ordem = new ProdutoPGSQL(conn).buscaPrecoPadrao();

        PreparedStatement psPautaProduto = conn.prepareStatement(sql.toString());
        ResultSet rsPautaProduto = psPautaProduto.executeQuery();
        
        while (rsPautaProduto.next()) {
            PautaProduto objPtProd = new PautaProduto();
            objPtProd.setId(0);
            objPtProd.setIdProdutoErp(rsPautaProduto.getInt(1));
            if (ordem==1) {
            	objPtProd.setValor1( rsPautaProduto.getDouble(2));
                objPtProd.setValor2(0.0);
                objPtProd.setValor3(0.0);
            }
            else if (ordem==2) {
            	objPtProd.setValor2( rsPautaProduto.getDouble(3));
                objPtProd.setValor1(0.0);
                objPtProd.setValor3(0.0);
            }
            else if (ordem==3) {
            	objPtProd.setValor3( rsPautaProduto.getDouble(4));
                objPtProd.setValor1(0.0);
                objPtProd.setValor2(0.0);
            } else {
                objPtProd.setValor1(rsPautaProduto.getDouble(2));
                objPtProd.setValor2(rsPautaProduto.getDouble(3));
                objPtProd.setValor3(rsPautaProduto.getDouble(4));
            }
            objPtProd.setMd5(rsPautaProduto.getString(5));
            objPtProd.setVlPautaIcmsST(rsPautaProduto.getDouble(6));
            listaPautaProduto.add(objPtProd);
        }

        rsPautaProduto.close();
        psPautaProduto.close();

        return listaPautaProduto;
    } 

    /**
     * Retorna a lista de PautaProdutos de acordo com o id da Pauta passada
     * @param idPauta id da Pauta de onde serão importados os produtos de acordo com a mesma
     * @param ctx contexto da execução (activity)
     * @return List&lt;PautaProduto&gt;
     * @throws Exception
     */
    private List<PautaProduto> selectViewPautaProduto(int idPauta,
    	Context ctx) throws Exception {
        List<PautaProduto> listaPautaProduto = new ArrayList<PautaProduto>();

        StringBuilder sql = new StringBuilder();
        
        // In this variant the MD5 covers tp_pauta instead of the ICMS ST value, and column 8
        // carries id_varprod.
        sql.append("SELECT distinct a.id_produto, preco1, preco2, preco3, " +
        // MD5      id_produto      preco1          preco2          preco3          tp_pauta
        "MD5( a.id_produto::text || preco1::text || preco2::text || preco3::text || a.tp_pauta::text), " +
        "a.tp_pauta, a.valor_pauta_icms_st,a.id_varprod FROM gestao.vpauxpro A "
        + "LEFT OUTER JOIN gestao.pauta B ON (a.id_pauta=b.id_pauta)");
        sql.append(" WHERE a.id_pauta = " + idPauta);
        Log.i("SQL", sql.toString());
        int ordem = new ProdutoPGSQL(conn).buscaPrecoPadrao();
        
        PreparedStatement psPautaProduto = conn.prepareStatement(sql.toString());
        ResultSet rsPautaProduto = null;
        try {
        rsPautaProduto = psPautaProduto.executeQuery();
        
        while (rsPautaProduto.next()) {
            PautaProduto objPtProd = new PautaProduto();
            objPtProd.setId(0);
            // getInt returns 0 for SQL NULL, so a row without a variation falls back to
            // id_produto; for example, id_varprod 45 stores 45, while a NULL id_varprod stores the
            // id_produto value.
            int idVarprod=rsPautaProduto.getInt(8);
    	    if (idVarprod>0) 
    		objPtProd.setIdProdutoErp(idVarprod);
    	    else
    		objPtProd.setIdProdutoErp(rsPautaProduto.getInt(1));
            // Same default-price rule as selectPautaProduto: ordem 1, 2 or 3 keeps one price, and
            // any other value keeps all three.
            if (ordem==1) {
            	objPtProd.setValor1( rsPautaProduto.getDouble(2));
                objPtProd.setValor2(0.0);
                objPtProd.setValor3(0.0);
            }
            else if (ordem==2) {
            	objPtProd.setValor2( rsPautaProduto.getDouble(3));
                objPtProd.setValor1(0.0);
                objPtProd.setValor3(0.0);
            }
            else if (ordem==3) {
            	objPtProd.setValor3( rsPautaProduto.getDouble(4));
                objPtProd.setValor1(0.0);
                objPtProd.setValor2(0.0);
            } else {
                objPtProd.setValor1(rsPautaProduto.getDouble(2));
                objPtProd.setValor2(rsPautaProduto.getDouble(3));
                objPtProd.setValor3(rsPautaProduto.getDouble(4));
            }
            objPtProd.setMd5(rsPautaProduto.getString(5));
            // Only tp_pauta 1 sets the promotional flag; any other value, including NULL read as
            // 0, leaves it false.
            objPtProd.setPrecoPromocional(rsPautaProduto.getInt(6) == 1);
            objPtProd.setVlPautaIcmsST(rsPautaProduto.getDouble(7));
            listaPautaProduto.add(objPtProd);
        }

        } finally {
            if (rsPautaProduto != null) rsPautaProduto.close();
            psPautaProduto.close();
        }

        return listaPautaProduto;
    }

	
    /**
     * Finds active pautas assigned to active clients of the current representative and returns
     * those not already in listPautaExists. Products are loaded only for the pautas returned. The
     * column layout and versao rules match selectAll.
     */
    public List<Pauta> selectPautaNotExists(int versao,
    		List<Pauta> listPautaExists, Context ctx) throws Exception {
        List<Pauta> listaPauta = new ArrayList<Pauta>();
        // When Global.sistema equals "sig", the client table switches from gerente.clientes to
        // sig.corrent; both are joined on cod_pauta.
        boolean sistemaSig = Global.sistema.equals("sig");
        
        // DISTINCT is needed because several clients can share one pauta, and the join would
        // otherwise repeat it once per client.
        StringBuilder sql = new StringBuilder(
        		"SELECT DISTINCT pauta.id_pauta, pauta.codigo, "
                + "      pauta.ativo, pauta.num_pauta, COALESCE(pauta.dt_cadast, '1900-01-01'::date), pauta.descricao, pauta.obs, "
                + "      coalesce(pauta.dt_ini,'1900-01-01'::date), coalesce(pauta.dt_fim,'2100-01-01'::date)");

        //Adicionado pauta_exclusiva_cliente na sessão do SQL
    	if (versao >= 540) {
    		sql.append(",pauta_exclusiva_cliente");
    	} else {
    		sql.append(",0");
    	}

    	sql.append(", coalesce(pauta.vl_pedido1,0), coalesce(pauta.vl_pedido2,0), "
        		+ "coalesce(pauta.vl_pedido3,0), coalesce(pauta.vl_pedido4,0), "
        		+ "coalesce(pauta.vl_pedido5,0), coalesce(pauta.tx_desconto1,0), "
        		+ "coalesce(pauta.tx_desconto2,0), coalesce(pauta.tx_desconto3,0), "
        		+ "coalesce(pauta.tx_desconto4,0), coalesce(pauta.tx_desconto5,0)");

        if (versao >= 756) {
        	sql.append(", coalesce(pauta.tp_desconto,0)");
        }
        
        sql.append(", coalesce(pauta.bloq_descontos,0) AS bloq_descontos ");
   	     
   	     sql.append(" FROM gestao.pauta");   	     
   	     if (!sistemaSig)
   	    	 sql.append("  JOIN gerente.clientes A ON (pauta.codigo = a.cod_pauta)");
   	     else	
   	    	 sql.append(  "  JOIN sig.corrent A ON (pauta.codigo = a.cod_pauta)");
   	     
   	     sql.append( " WHERE a.cod_vendedor = ");
   	     sql.append(Global.getEmpresa().getRepresentante().getCodigo());
   	     sql.append("   AND pauta.ativo    = 1   AND a.ativo = 1");
        
   	     Log.v("SQL PAUTA PREÇO (NON)", sql.toString());
        
        PreparedStatement psPauta = conn.prepareStatement(sql.toString());
        ResultSet rsPauta = psPauta.executeQuery();

	    while (rsPauta.next()) {
	        Pauta obj = new Pauta();
	        obj.setId(0);
	        obj.setIdErp(rsPauta.getInt(1));
	        obj.setCodigo(rsPauta.getInt(2));
	        obj.setAtivo(rsPauta.getBoolean(3));
	        obj.setNumero(Util.corrigeString(rsPauta.getString(4)));
	        obj.setCadastro(rsPauta.getDate(5));
	        obj.setDescricao(Util.corrigeString(rsPauta.getString(6)));
	        obj.setObservacao(Util.corrigeString(rsPauta.getString(7)));
	        obj.setInicio(rsPauta.getDate(8));
	        obj.setFim(rsPauta.getDate(9));
	        if (versao >= 540)
	        	obj.setExclusivaCliente((rsPauta.getInt(10)==1?true:false));
            obj.setVlPedido1(rsPauta.getDouble(11));
            obj.setVlPedido2(rsPauta.getDouble(12));
            obj.setVlPedido3(rsPauta.getDouble(13));
            obj.setVlPedido4(rsPauta.getDouble(14));
            obj.setVlPedido5(rsPauta.getDouble(15));
            obj.setTxDesconto1(rsPauta.getDouble(16));
            obj.setTxDesconto2(rsPauta.getDouble(17));
            obj.setTxDesconto3(rsPauta.getDouble(18));
            obj.setTxDesconto4(rsPauta.getDouble(19));
            obj.setTxDesconto5(rsPauta.getDouble(20));
            if (versao >= 756) {
            	obj.setTpDesconto(rsPauta.getInt(21));
            } else {
            	obj.setTpDesconto(0);
            }
            obj.setBloqDescontos(rsPauta.getInt("bloq_descontos") == 1);
	
	        // Filtering before loading items avoids product queries for pautas the caller already
	        // holds; the match uses Pauta.equals.
	        if (!listPautaExists.contains(obj)) {
	        	if (versao >= 684) {
	        		obj.setList(selectViewPautaProduto(rsPauta.getInt(1),ctx));
	        	} else {
	        		obj.setList(selectPautaProduto(rsPauta.getInt(1)));
	        	}
	            listaPauta.add(obj);
	        }
	    }
	    
	    rsPauta.close();
	    psPauta.close();
	
	    return listaPauta;
    }
}

/*
 * Holds a sales order in memory and applies the pricing, discount, tax and commission rules to its
 * items. The summing getters loop over the item list. getTotalDesconto writes each item's net
 * value. calcTotal then derives each item's commission from those net values, so the discount pass
 * must run first. calcDescPauta re-prices items under a progressive price list and recomputes IPI
 * and then ICMS-ST for each item. calcIcmsSt, calcDescPauta and calculaDescPautaRet read the
 * customer and price list from the shared Global.pedido, so they assume this order is the one held
 * there.
 */
package br.com.zenronor.sarandroid.vo;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.database.PautaDB;
import br.com.zenronor.sarandroid.database.PedidoDB;
import br.com.zenronor.sarandroid.database.ProdutoDB;
import br.com.zenronor.sarandroid.database.SarConfigBD;
import br.com.zenronor.sarandroid.database.StIcmsBD;
import br.com.zenronor.sarandroid.pedido.DescPromoService;
import br.com.zenronor.sarandroid.pedido.PautaService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Pedido {

	private static final String TAG = "Pedido";

	// 0 - Pendente, 1 - Liberado, 2 - Enviado, 3 - Cancelado, 4 - Emitido
	public static final int STATUS_PENDENTE = 0;
	public static final int STATUS_LIBERADO = 1;
	public static final int STATUS_ENVIADO = 2;
	public static final int STATUS_CANCELADO = 3;
	public static final int STATUS_EMITIDO = 4;

	public static final int TIPO_VENDA = 1;
	public static final int TIPO_BONIFICACAO = 2;

	private int id;
	private int numero;
	private int idErp;
	private int numeroErp;
	private int tipo;
	private int status;
	private Date data;
	private Date dataEmissao;
	private Cliente cliente;
	/**
	 * Stays null after the no-argument constructor, so the summing getters that do not check for
	 * null throw until setPedItens is called.
	 */
	private List<ItemPedido> pedItens;
	/**
	 * getPedItensExcluir creates this list lazily, so that getter returns a list even when the
	 * setter stored null.
	 */
	private List<ItemPedido> pedItensExcluir;
	private FormaPagamento formapag;
	private String observacao;
	private String md5;
	private Pauta pauta;
	private boolean permiteFlex;
	private double percComissao;
	private double descontoP;
	private double descontoV;
	private int codLiberacao;
	/**
	 * Written by calcComissao for each item it processes; calcTotal leaves it true when any item
	 * exceeded its commission share.
	 */
	public boolean bloqComissaoVendedor = false;

	private double vlAcrescimo = 0;
	/**
	 * Only setTotal and getTotalPedidoConsulta use this field; getTotal ignores it and recomputes
	 * from the items.
	 */
	private double total;

	public Pedido() {
	}

	/**
	 * The next number is one above the highest stored number. Any exception from the database or
	 * from Global.getEmpresa().getRepresentante() propagates, and no order is built.
	 */
	public Pedido(Context context) throws Exception {
		PedidoDB dbPedido = new PedidoDB();
		numero = dbPedido.selectMax(context) + 1;
		status = Pedido.STATUS_PENDENTE;

		data = new Date();
		dataEmissao = new Date();
		pedItens = new ArrayList<ItemPedido>();
		tipo = Pedido.TIPO_VENDA;
		permiteFlex = Global.getEmpresa().getRepresentante().isPermiteFlex();
	}

	/**
	 * The customer, payment form and price list are taken by reference from the original's
	 * getters. Each item goes through the ItemPedido copy constructor.
	 */
	public Pedido(Context context, Pedido pedOriginal) throws Exception {
		this(context);

		// Copia o cliente, forma de pagamento, pauta, observação e seus itens
		cliente = pedOriginal.getCliente();
		formapag = pedOriginal.getFormapag();
		pauta = pedOriginal.getPauta();
		observacao = pedOriginal.getObservacao();
		permiteFlex = Global.getEmpresa().getRepresentante().isPermiteFlex();

		// Zera o id e a comissão dos itens copiados.
		for (ItemPedido itemOriginal : pedOriginal.getPedItens()) {
			ItemPedido itemPedido = new ItemPedido(itemOriginal);
			itemPedido.setId(0);
			itemPedido.setPercComissao(0);
			pedItens.add(itemPedido);
		}
		// Refreshes net values and commissions for the copied items. It needs a customer and a
		// payment form on the original, because calcComissao dereferences both.
		calcTotal(context);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNumero() {
		return numero;
	}

	public void setNumero(int numero) {
		this.numero = numero;
	}

	public int getIdErp() {
		return idErp;
	}

	public void setIdErp(int idErp) {
		this.idErp = idErp;
	}

	public int getNumeroErp() {
		return numeroErp;
	}

	public void setNumeroErp(int numeroErp) {
		this.numeroErp = numeroErp;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getData() {
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public Date getDataEmissao() {
		return dataEmissao;
	}

	public void setDataEmissao(Date dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	public FormaPagamento getFormapag() {
		return formapag;
	}

	public void setFormapag(FormaPagamento formapag) {
		this.formapag = formapag;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Pauta getPauta() {
		return pauta;
	}

	public void setPauta(Pauta pauta) {
		this.pauta = pauta;
	}


	/**
	 * @return the pedItens
	 */
	public List<ItemPedido> getPedItens() {
		return pedItens;
	}

	public void setPedItens(List<ItemPedido> pedItens) {
		this.pedItens = pedItens;
	}

	public List<ItemPedido> getPedItensExcluir() {
		if (pedItensExcluir == null) { pedItensExcluir = new ArrayList<ItemPedido>(); }
		return pedItensExcluir;
	}

	public void setPedItensExcluir(List<ItemPedido> pedItensExluir) {
		this.pedItensExcluir = pedItensExluir;
	}



	/**
	 * Adds raw quantities across all products, whatever their unit.
	 */
	public double getQtdTotalProduto() {
		double valor = 0;
		for (ItemPedido itemPedido : pedItens) {
			valor += itemPedido.getQuantidade();
		}
		return valor;
	}

	public double getTotalIcmsST() {
		double valor = 0;
		for (ItemPedido itemPedido : pedItens) {
			valor += itemPedido.getVlIcmsST();
		}
		return valor;
	}

	public double getTotalIPI() {
		double valor = 0;
		for (ItemPedido itemPedido : pedItens) {
			valor += itemPedido.getVlIpi();
		}
		return valor;
	}

	/**
	 * Returns 0 for a null or empty list.
	 */
	public double getTotalProduto() {
		double valor = 0;
		if (pedItens != null && !pedItens.isEmpty()) {
			for (ItemPedido itemPedido : pedItens) {
				valor += itemPedido.getTotal();
			}
		}
		return valor;
	}

	public double getVlFlex() {
		double valor = 0;
		if (pedItens != null && !pedItens.isEmpty()) {
			for (ItemPedido itemPedido : pedItens) {
				valor += itemPedido.getVlFlex();
			}
		}
		return valor;
	}

	/**
	 * Weights come from ProdutoDB, one query per item. Items whose product id equals idExcluir are
	 * left out. Example: 10 units at 2.5 and 4 units at 1.0 give 29; excluding the second product
	 * gives 25.
	 */
	public double getTotalPeso(Context context, int idExcluir) {
		double valor = 0;
		for (ItemPedido itemPedido : pedItens) {
			int idProduto = itemPedido.getProduto().getId();
			double vlPesoLiquido = new ProdutoDB().buscaPesoProduto(context, itemPedido.getProduto().getId());
			if (idExcluir != idProduto) {
				valor += itemPedido.getQuantidade() * vlPesoLiquido;
			}			
		}
		
		return valor;
	}

	/**
	 * @return sum [ quanti * m3/unit ]
	 */
	public double getTotalM3() {
		double total = 0;
		if (pedItens != null && !pedItens.isEmpty()) {
			for (ItemPedido itemPedido : pedItens) {
				double m3p = itemPedido.getProduto().getVolM3();
				double m3Produto = (itemPedido.getQuantidade() * m3p);
				total += (m3Produto);
			}
		}
		return total;
	}

	/**
	 * Pesquisa em todos os itens do pedido se existe algum (1+) com IPI.
	 * 
	 * @return boolean
	 */
	public boolean isPedComIpi() {
		// Stops at the first item priced with IPI.
		if (pedItens != null && !pedItens.isEmpty()) {
			for (ItemPedido itemPedido : pedItens) {
				if (itemPedido.isPrecoComIpi()) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Besides returning the total discount, this writes each item's net value, which calcIcmsSt
	 * and calcComissao later read. Example: with a 5% payment discount, an item totalling 200 gets
	 * a discount of 10 and a net value of 190. If that price embeds 10% IPI, the net value becomes
	 * 190 / 1.1, about 172.73. The returned sum is 10, taken before the IPI removal.
	 */
	public double getTotalDesconto() {

		double totalProduto = getTotalProduto();
		double percDescFormaPagamento = (getFormapag() != null ? getFormapag().getDescontoPerc() : 0);

		// The cast applies before the division by the int 100, so this is integer division.
		// Example: 1234.56 at 5% gives 6172.8, truncated to 6172, then 6172 / 100 = 61.
		double descontoPgto = (int) (totalProduto * percDescFormaPagamento) / 100;

		int countItensPedido = (pedItens.isEmpty()) ? 0 : pedItens.size();
		double totalHeapItens = 0;
		int countFor = 0;

		if (countItensPedido > 0) {
			// With a positive payment percentage, each item gets its own proportional share.
			// Otherwise descontoPgto is spread pro rata, and the last item takes whatever remains.
			for (ItemPedido iPed : pedItens) {
				countFor++;
				double vlDescProd = 0;
				if (percDescFormaPagamento > 0) {
					vlDescProd = (iPed.getTotal() / 100 * percDescFormaPagamento);
				} else {
					/*
					 * a ultima vez tem q ser subtraido o valor descontoPgto
					 * pq o "count" e "totalHeapItens" e "descontoPgto" varia
					 * devido as diferencas percentiais e por isto ao final pode
					 * (sempre) sobrar 1 reais ou menos.
					 */
					if (countItensPedido == countFor) {
						vlDescProd = descontoPgto - totalHeapItens;
					} else {
						vlDescProd = (descontoPgto / totalProduto * iPed.getTotal());
					}
				}

				// Written on every pass, so the item's previous net value is always replaced.
				iPed.setVlLiquido(iPed.getTotal() - vlDescProd);

				// The IPI is stripped after the discount, so the net value excludes both.
				if (iPed.isPrecoComIpi()) {
					// retira o IPI embutido no preco
					iPed.setVlLiquido(iPed.getVlLiquido() / (1 + (iPed.getProduto().getAliqIpi() / 100)));					
				}

				totalHeapItens = totalHeapItens + vlDescProd;
			}

			return totalHeapItens;
		} else {
			return 0;
		}

	}


	/**
	 * Recomputes only net values and commissions; the IPI and ICMS-ST values stored on the items
	 * are left as they were.
	 */
	public void calcTotal(Context context) {
		// With a null or empty list, the items and the flag are not touched.
		if (pedItens != null && !pedItens.isEmpty()) {

			getTotalDesconto(); // Necessario para recalcular os descontos baseados nos novos valores dos itens.
			boolean bloqComissao = false;
			for (ItemPedido itemPedido : pedItens) {
				calcComissao(context, itemPedido);
				// Example: items flagged false, true, false leave the field true after the loop.
				bloqComissao = bloqComissao || bloqComissaoVendedor;
			}
			bloqComissaoVendedor = bloqComissao;
		}
	}

	/**
	 * Calcula o preco liquido da pauta do item, aplicando o desconto da forma
	 * de pagamento e, quando a quantidade e multipla do lote, o desconto do lote.
	 */
	public double calcPrecoPautaLiquido(ItemPedido itemPedido) {

		// precoPauta is a unit price, so the result is a net unit price. Unlike getTotalDesconto,
		// this method requires a non-null payment form.
		double precoPauta = itemPedido.getPrecoPauta();
		double quantidade = itemPedido.getQuantidade();
		double qtdLoteMultiplo = itemPedido.getProduto().getQtdLoteMultiploVenda();
		double perCompl = itemPedido.getProduto().getTxDescLote();

		// Example: a list price of 110 with 10% IPI becomes 100; a 5% payment discount gives 95.
		if (itemPedido.isPrecoComIpi()) {
			precoPauta = (precoPauta / (1 + (itemPedido.getProduto().getAliqIpi() / 100))); 
		}		

		double precoPautaComDescontoPerc = precoPauta;
		double vlDescontoPerc = (precoPauta / 100) * getFormapag().getDescontoPerc();
		precoPautaComDescontoPerc = precoPauta - vlDescontoPerc;

		// Double modulo, so only exact multiples qualify. Example: a quantity of 12 with a lot of
		// 6 and a 2% lot discount turns 95 into 93.1; a quantity of 13 keeps 95.
		if (quantidade % qtdLoteMultiplo == 0) {
			if (perCompl > 0) {
				vlDescontoPerc = (precoPautaComDescontoPerc / 100) * perCompl;
				precoPautaComDescontoPerc = precoPautaComDescontoPerc - vlDescontoPerc;
			}
		}


		return precoPautaComDescontoPerc;

	}

	/**
	 * Returns a line total, not a unit price. The item's own percentage and the payment percentage
	 * compound instead of adding. Example: 10 units at 10 give 100, 10% off gives 90, and 5% off
	 * that gives 85.5 rather than 85.
	 */
	private double calculaValorLiquido(ItemPedido itemPedido) {
		double valorItem = itemPedido.getValor() * itemPedido.getQuantidade();

		if (itemPedido.isPrecoComIpi()) {
			valorItem = (itemPedido.getValor() / (1 + (itemPedido.getProduto().getAliqIpi() / 100))) * itemPedido.getQuantidade();
		}

		double vlDescontoV = valorItem * itemPedido.getDescontoP() / 100;
		double valorLiquido = valorItem - vlDescontoV;
		vlDescontoV = valorLiquido * getFormapag().getDescontoPerc() / 100;
		valorLiquido = valorLiquido - vlDescontoV;
		return valorLiquido;
	}

	/*
	 * Calcula o percentual de comissao do item, reduzido conforme o desconto
	 * concedido e o rateio de comissao do representante.
	 */
	public void calcComissao(Context context, ItemPedido itemPedido) {

		double precoPauta = calcPrecoPautaLiquido(itemPedido);
		double valorLiquido = calculaValorLiquido(itemPedido);
		// Requires a customer; when this value equals 1, the discount reduction below is skipped.
		int descRede = getCliente().getDesc_cliente_rede();
		Representante rep = null;

		// Without a session, rep stays null, the product rate is used unreduced, and the flag is
		// cleared.
		try{
			rep = Global.getEmpresa().getRepresentante();
		}catch(WarningException w){
			rep = null;
			Log.w(TAG, "calcComissao sem sessao: " + w.getMessage());
		}

		//calculo comis. rep
		double vlCom = itemPedido.getProduto().getTxComissao();


		if(rep == null){
			Log.w(TAG, "calcComissao sem representante: usando a comissao do produto");
		}else if(rep.getOrigemComissao() == 1){
			vlCom = rep.getTaxaComissao();	
		}else {
			vlCom = itemPedido.getProduto().getTxComissao();
		}

		if(rep != null && vlCom > 0 && valorLiquido > 0 && rep.getDescRateioComissao() > 0 && descRede != 1){

			// valorLiquido is divided by quantity to match the unit list price. Example: a net
			// list price of 95 and a line net of 855 for 10 units give 85.5 per unit, a discount
			// of 10%.
			double percentualDesconto = ((precoPauta - (valorLiquido / itemPedido.getQuantidade())) / precoPauta) * 100;

			// Se o Rateio de Comissão do Representante for menor que a Taxa de Comissão
			// é usado o percentual do Rateio de Comissão
			double percRateio = vlCom;
			if (vlCom > rep.getDescRateioComissao()) {
				percRateio = rep.getDescRateioComissao();
			}

			// When the rate equals the item's discount percentage, half the discount is deducted
			// and no warning is shown, whatever the share limit.
			if (vlCom == itemPedido.getDescontoP()) {
				vlCom = vlCom - (percentualDesconto / 2);
				bloqComissaoVendedor = false;
			} else if (percentualDesconto > percRateio) {
				Toast.makeText(context.getApplicationContext(), "Desconto de " + Util.formataValor2(percentualDesconto) + "% do produto " + itemPedido.getProduto().getCodigo() + " \ufffd superior a taxa de rateio de comiss\ufffdo " + Util.formataValor2(percRateio) + "% do vendedor!", Toast.LENGTH_SHORT).show();
				vlCom = vlCom - (percRateio / 2);
				// The flag is order-wide and is overwritten by each item; calcTotal combines the
				// results of all items processed.
				bloqComissaoVendedor = true;
			}else if(percentualDesconto > 0){
				vlCom = vlCom - (percentualDesconto / 2);
				bloqComissaoVendedor = false;
			}

			// O valor da comissão não poderá ser negativo, no máximo zero
			vlCom = vlCom < 0 ? 0 : vlCom;

		}else{ 
			bloqComissaoVendedor = false;
		}

		// Stored on the item on every path, including when no reduction applied.
		itemPedido.setPercComissao(vlCom);
	}

	private void calcIpi(Context context, ItemPedido itemPedido) {


		// By default the IPI base is the discounted line value from calculaValorLiquido.
		double baseIpi = calculaValorLiquido(itemPedido);

		// Products without the flag use the gross line instead: quantity times unit price, with
		// any embedded IPI removed. Example: 10 units at 11 with 10% embedded IPI give a base of
		// 100 and an IPI of 10.
		if(itemPedido.getProduto().isDescIpiBc() == false){
			baseIpi = itemPedido.getValor() * itemPedido.getQuantidade();

			if (itemPedido.isPrecoComIpi()) {
				baseIpi = (itemPedido.getValor() / (1 + (itemPedido.getProduto().getAliqIpi() / 100))) * itemPedido.getQuantidade();
			}
		}

		// When the base is not positive, the item keeps whatever base and IPI it had before.
		if (baseIpi > 0) {
			double vlIpi = (baseIpi * itemPedido.getProduto().getAliqIpi()) / 100;
			itemPedido.setBaseIpi(baseIpi);
			itemPedido.setVlIpi(vlIpi);
		}
	}

	/**
	 * Reads the item's net value set by getTotalDesconto and the IPI set by calcIpi, so both must
	 * have run for the result to reflect current prices.
	 */
	private void calcIcmsSt(Context context, ItemPedido itemPedido) {

        int idcodSt = itemPedido.getProduto().getCodSt();
        Municipio municipio = Global.pedido.getCliente().getMunicipio();
        // Falls back to an empty state code when the municipality or its state is missing.
        String ufCliente = municipio != null ? municipio.getUf() != null ? municipio
                .getUf() : "" : "";
        String stDisp = Global.pedido.getCliente().getStEspecifica();
        double valorLiquido = itemPedido.getVlLiquido();

        // recupera o preco da pauta para o item pedido
        double preco = 0;
        // Without a price list, preco stays 0, which rules out the first calculation branch below.
        Pauta pauta = Global.pedido.getPauta();
        if (pauta != null) {
            PautaDB dbPauta = new PautaDB();
            int ipauta = Global.pedido.getPauta().getId();
            int idProduto = (itemPedido.getProduto().getIdErp());
            preco = dbPauta.buscaValorPautaIcmsST(context, ipauta, idProduto);
        }
        if (stDisp == null) {
            stDisp = "";
        }

        StIcms stIcms = null;
        // The checks run in order and the first match wins. For example, a customer with pessoa 2
        // and indicator 1 gets 4 even if it is also a final consumer.
        int indicadorCliente = 0;

        // pessoa juridica contribuinte
        if ((Global.pedido.getCliente().getPessoa() == 2)
                && ((Global.pedido.getCliente().getIndicadorIe() == 1) || (Global.pedido
                .getCliente().getIndicadorIe() == 2))) {
            indicadorCliente = 4;
        } else
            // pessoa juridica
            if (Global.pedido.getCliente().getPessoa() == 2) {
                indicadorCliente = 2;
            } else
                // consumidor final contribuinte
                if ((Global.pedido.getCliente().isConsFinal())
                        && ((Global.pedido.getCliente().getIndicadorIe() == 1) || (Global.pedido
                        .getCliente().getIndicadorIe() == 2))) {
                    indicadorCliente = 3;
                }// contribuinte
                else if ((Global.pedido.getCliente().getIndicadorIe() == 1)
                        || (Global.pedido.getCliente().getIndicadorIe() == 2)) {
                    indicadorCliente = 1;
                } else {
                    indicadorCliente = 0;
                }

        // A lookup failure is printed, stIcms stays null, and the item ends with zero base and
        // zero ICMS-ST.
        try {
        	 int idEmp = Global.getEmpresa().getId();
             StIcmsBD st = new StIcmsBD();
             stIcms = st.getIcmsSt(context, idEmp, idcodSt, ufCliente, stDisp,
                     indicadorCliente);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Spaces are stripped from the modality. A missing row yields the text "null", which maps
        // to 99 below; a non-numeric modality makes parseInt throw.
        String modalidadeSt = (stIcms != null ? stIcms.getModalBCIcmsST()
                .replaceAll(" ", "") : "null");
        int modalidade = (!modalidadeSt.equals(null) && !modalidadeSt
                .equals("null") && !modalidadeSt.equals("")) ? Integer
                .parseInt(modalidadeSt) : (99);

        double valorBaseST = 0.0;
        double valorICMSST = 0.0;
        double vlIcms = 0.0;
        if (stIcms != null && stIcms.getAliqIcmsST() > 0 && modalidade == 5
                && preco > 0) {
            // Example: 10 units at a price-list ST value of 12 give a base of 120; 18% of that is
            // 21.6. Subtracting own ICMS of 12% on a net value of 100 (12) leaves 9.6.
            valorBaseST = itemPedido.getQuantidade() * preco;
            vlIcms = (valorLiquido / 100 * stIcms.getAliqIcms());
            valorICMSST = ((valorBaseST / 100 * stIcms
                    .getAliqIcmsST()) - vlIcms);

        } else if (stIcms != null && stIcms.getAliqIcmsST() > 0
                && stIcms.getPercMargValorIcmsST() > 0) {
            // Example: a net value of 100 plus IPI of 10 gives 110, and a 40% margin gives 154.
            // 18% of 154 is 27.72; subtracting own ICMS of 12 leaves 15.72.
            valorBaseST = valorLiquido + itemPedido.getVlIpi();
            valorBaseST += (valorBaseST / 100)
                    * stIcms.getPercMargValorIcmsST();
            vlIcms = (valorLiquido / 100 * stIcms.getAliqIcms());
            valorICMSST = ((valorBaseST / 100 * stIcms
                    .getAliqIcmsST()) - vlIcms);
        }

        // Base and value are written only when both are positive; otherwise an item that no
        // longer qualifies has both cleared.
        if (valorBaseST > 0 && valorICMSST > 0) {
            itemPedido.setBaseIcmsST(valorBaseST);
            itemPedido.setVlIcmsST(valorICMSST);
        } else {
            itemPedido.setBaseIcmsST(0);
            itemPedido.setVlIcmsST(0);
        }
    }

	/**
	 * Requires Global.pedido to have a price list. A database failure or a missing row leaves the
	 * type at 0, and then no item is re-priced.
	 */
	public void calcDescPauta(Context context) {

		int idpauta = Global.pedido.getPauta().getId();
		Pauta pauta = null;
		PautaDB dbPauta = new PautaDB();
		int tpDescProg = 0;
		try {
			pauta = dbPauta.selectByID(context, idpauta);
			if (pauta != null) {
				tpDescProg = pauta.getTpDesconto();
			}
		} catch (Exception e) {
			tpDescProg = 0;
		}
		// 1 = Preço Cheio
		// 2 = Desconto Progressivo
		if (tpDescProg == 2) {
			for (ItemPedido itemPedido : pedItens) {

				double valorPauta = itemPedido.getPrecoPauta();
				// Recomputed for every item over all items, so it is the order's full weight each
				// time.
				double bruto = getTotalPeso(context, 0);
				double preco = PautaService.precoDescPautaProgressivo(context, this, itemPedido, bruto);
				double precoProm = DescPromoService.precoPromocional(context,this, itemPedido);

				// Se calculou o preco maior que zero e se e menor que a pauta
				// o desconto sera usado.
				preco = preco > 0 && preco < valorPauta ? preco : valorPauta;
				// Example: a list price of 50, a progressive price of 45 and a promotion at 44
				// give 44. Without the promotion the price is 45; without either it is 50.
				preco = precoProm > 0 && precoProm < preco ? precoProm : preco;

				if (valorPauta > 0
						&& (preco < valorPauta || preco < valorPauta)) {
					// calcIpi runs before calcIcmsSt because the ICMS-ST margin base adds the
					// item's IPI. Net values are not refreshed here, so ICMS-ST uses those from
					// the last getTotalDesconto.
					itemPedido.setValor(preco);
					calcIpi(context, itemPedido);
					calcIcmsSt(context,itemPedido);
				} else if (valorPauta > 0 && bruto > 0) {
					itemPedido.setValor(valorPauta);
					calcIpi(context, itemPedido);
					calcIcmsSt(context,itemPedido);
				}
			}
		}
	}

	/**
	 * Returns false when the configuration cannot be read or no row exists.
	 */
	private boolean bloqueiaPrecoPromocional(Context context) {
		SarConfigBD dbSarConfig = new SarConfigBD();
		SarConfig sarConfig = null;
		try {
			sarConfig = dbSarConfig.select(context);
		} catch (Exception e) {
			return false;
		}
		return sarConfig != null ? sarConfig.isBloqPrecoPromocional() :false;
	}

	/**
	 * Returns the message for the first item below its floor. Returns null when every item passes
	 * or the list is null or empty.
	 */
	public String getValidaPedidoMinimo(Context context) {
		if (pedItens != null && !pedItens.isEmpty()) {
			for (ItemPedido itemPedido : pedItens) {
				double valorPauta = itemPedido.getPrecoPauta();
				double valorPautaRet = calculaDescPautaRet(context, itemPedido);
				double precoProm = DescPromoService.precoPromocional(context,this, itemPedido);

				if (valorPautaRet > 0 && valorPauta > valorPautaRet) {
					valorPauta = valorPautaRet;
				}
				// The reference price is the lowest positive value among the list price, the
				// progressive price and the promotional price.
				valorPauta = precoProm > 0 && valorPauta > precoProm ? precoProm : valorPauta;

				int idProduto = itemPedido.getProduto().getId();
				double descontoMaximo = 0;
				try {
					String origem = Global.getEmpresa().getOrigemDescMax();
					ProdutoDB dbProduto = new ProdutoDB();
					descontoMaximo = dbProduto.buscaDescMaxProduto(context,idProduto);
					double vlDescontoMaximo = Global.getEmpresa().getRepresentante().getDescontoMaximo();
					// Origin "R" always takes the representative's maximum; origin "A" takes it
					// only when it is positive. Any other origin keeps the product's value.
					if ((origem.equals("A") && vlDescontoMaximo > 0)
							|| (origem.equals("R"))) {
						descontoMaximo = vlDescontoMaximo;
					}
				} catch (Exception e) {
					// mantem o desconto maximo obtido ate aqui
				}

				double valorUnitario = itemPedido.getValor();
				// Example: 10 units with a reference price of 20 and a 10% maximum give a floor of
				// 180. At 17.5 each with no value discount, the line comes to 175, which is 5
				// below the floor, so the message is returned.
				double valorEscolhido = itemPedido.getQuantidade()
						* valorPauta * (100 - descontoMaximo) / 100;
				double valor = itemPedido.getQuantidade() * valorUnitario
						- itemPedido.getDescontoV();
				// A maximum discount of 0 disables the check for that item.
				if (descontoMaximo > 0 && valorEscolhido - valor > 0.001) {// tolerancia para erros de precisao
					String msg = "Produto (" + itemPedido.getProduto().getNome() + ") com Valor final (" + Util.formataValorMonetario(valor) + ") abaixo do permitido ("	+ Util.formataValorMonetario(valorEscolhido) + ")";
					return msg;
				}

			}
		}
		return null;
	}

	/**
	 * calcula a pauta pelo descProgressivo
	 * @param context
	 * @param itemPedido
	 * @return
	 */
	private double calculaDescPautaRet(Context context, ItemPedido itemPedido){

		if (Global.pedido.getPauta() == null){ return 0;}

		double bruto = getTotalPeso(context,0);
		double preco = PautaService.precoDescPautaProgressivo(context, this, itemPedido,  bruto);

		return preco;
	}

	public boolean isPermiteFlex() {
		return permiteFlex;
	}

	public void setPermiteFlex(boolean permiteFlex) {
		this.permiteFlex = permiteFlex;
	}

	public double getPercComissao() {
		return percComissao;
	}

	/**
	 * Seta o percentual de comissão para o pedido.
	 * 
	 * @param percComissao
	 */
	public void setPercComissao(double percComissao) {
		this.percComissao = percComissao;		
	}

	public void setDescontoP(double descontoP) {
		this.descontoP = descontoP;
	}

	public double getDescontoP() {
		return descontoP;
	}

	public void setDescontoV(double descontoV) {
		this.descontoV= descontoV;
	}

	public double getDescontoV() {
		return descontoV;
	}

	public void setCodLiberacao(int codLiberacao) {
		this.codLiberacao = codLiberacao;
	}

	public int getCodLiberacao() {
		return codLiberacao;
	}

	public void setBloqComissaoVendedor(boolean bloqComissaoVendedor) {
		this.bloqComissaoVendedor = bloqComissaoVendedor;
	}

	public boolean isBloqComissaoVendedor() {
		return bloqComissaoVendedor;
	}	

	public void setTotal(double total) {
		this.total = total;
	}

	/**
	 * Calls getTotalDesconto, so reading the total also rewrites every item's net value. IPI is
	 * not added.
	 */
	public double getTotal() {
		return this.getTotalProduto() - this.getTotalDesconto() + this.getTotalIcmsST();
	}

	/**
	 * @return valor total informado em setTotal.
	 */
	public double getTotalPedidoConsulta() {
		return this.total;
	}

	/**
	 * @return the vlAcrescimo
	 */
	public double getVlAcrescimo() {
		return vlAcrescimo;
	}

	/**
	 * @param vlAcrescimo the vlAcrescimo to set
	 */
	public void setVlAcrescimo(double vlAcrescimo) {
		this.vlAcrescimo = vlAcrescimo;
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing Pedido. It only stores an ERP
	 * id, a status value and an emission date.
	 */
	public class ResumoPGSQL {

		int idErp;
		int situa;
		Date dataEmissao;

		public int getIdErp() {
			return this.idErp;
		}
		public void setIdErp(int idErp) {
			this.idErp = idErp;
		}

		public int getSitua() {
			return this.situa;
		}
		public void setSitua(int situa) {
			this.situa = situa;
		}

		public Date getDataEmissao() {
			return dataEmissao;
		}
		public void setDataEmissao(Date dataEmissao) {
			this.dataEmissao = dataEmissao;
		}

	}

}

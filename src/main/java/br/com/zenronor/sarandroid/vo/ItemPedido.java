/*
 * Represents one line of an order: product, quantity, unit price (valor), percentage discount
 * (descontoP) and discount amount (descontoV), plus tax, commission and purchase-order fields. The
 * setters for quantity, price and percentage recompute descontoV from those three values.
 * setDescontoV overwrites descontoV directly, and that value lasts only until the next of those
 * setters runs. getTotal subtracts descontoV from quantity times price. Equality and hash depend
 * only on produto, so two lines for the same product compare equal.
 */
package br.com.zenronor.sarandroid.vo;

import br.com.zenronor.sarandroid.Global;

public class ItemPedido
{
	private int id;
	private Produto produto;
	private double quantidade;
	private double descontoP;
	private double descontoV;
	private double precoPauta;
	private double percComissao;
	private double valor;
	private String observacao;
	private double vlFlex;
	private double vlLiquido;
	private boolean precoComIpi;
	private double baseIpi;
	private double vlIpi;
	private double baseIcmsST;          // Base de calculo do Icms ST
	private double vlIcmsST;            // Valor do Icms ST
	private String num_oc;              // OC do cliente
	private String item_oc;             // Item da OC do cliente

	public ItemPedido()
	{
	}

	/**
	 * Copies every field. The produto object is shared with the source.
	 */
	public ItemPedido(ItemPedido i)
	{
		// The source must not be null; unlike Empresa's copy constructor, there is no fallback to
		// defaults.
		this.id           = i.id;
		this.produto      = i.produto;
		this.quantidade   = i.quantidade;
		this.descontoP    = i.descontoP;
		this.descontoV    = i.descontoV;
		this.precoPauta   = i.precoPauta;
		this.percComissao = i.percComissao;
		this.valor        = i.valor;
		this.observacao   = i.observacao;
		this.vlFlex       = i.vlFlex;
		this.vlLiquido    = i.vlLiquido;
		this.precoComIpi  = i.precoComIpi;
		this.baseIpi      = i.baseIpi;
		this.vlIpi        = i.vlIpi;
		this.baseIcmsST   = i.baseIcmsST;
		this.vlIcmsST     = i.vlIcmsST;
		this.num_oc       = i.num_oc;
		this.item_oc      = i.item_oc;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public Produto getProduto()
	{
		return produto;
	}

	/**
	 * With novoItem true, both discounts are cleared and the price starts at the product's valor1,
	 * or 0 for a null product. With false, only the product reference changes.
	 */
	public void setProduto(Produto produto, boolean novoItem)
	{
		this.produto = produto;

		if (novoItem)
		{
			this.descontoP = 0;
			this.descontoV = 0;
    		this.valor = 0;

    		if (produto != null)
    		{
    			this.valor = produto.getValor1();
    		}
    	}
	}

	public double getQuantidade()
	{
		return quantidade;
	}

	/**
	 * Recomputes the discount with the current price and percentage: price 20, quantity 5 and 10%
	 * give descontoV 10.
	 */
	public void setQuantidade(double quantidade, boolean novoItem)
	{
		this.quantidade = quantidade;

		calcDesconto();
	}

	public double getValor()
	{
		return valor;
	}

	public void setValor(double valor)
	{
		this.valor = valor;

		calcDesconto();
	}

	public double getDescontoP()
	{
		return descontoP;
	}

	public void setDescontoP(double descontoP)
	{
		this.descontoP = descontoP;

		calcDesconto();
	}

	/**
	 * Desconto em valor
	 */
	public double getDescontoV()
	{
		return descontoV;
	}

	/**
	 * The percentage is not updated, so the two discount values can disagree until a quantity,
	 * price or percentage setter recomputes descontoV.
	 */
	public void setDescontoV(double descontoV)
	{
		this.descontoV = descontoV;
	}

	public String getObservacao()
	{
		return observacao;
	}

	public void setObservacao(String observacao)
	{
		this.observacao = observacao;
	}

	/**
	 * Using the numbers above, 5 * 20 - 10 gives a total of 90.
	 */
	public double getTotal()
	{
		return (quantidade * valor) - descontoV;
	}

	public double getPrecoPauta()
	{
		return precoPauta;
	}

	public void setPrecoPauta(double precoPauta)
	{
		this.precoPauta = precoPauta;
	}

	/**
	 * Preco de pauta liquido unitario (coluna pr_pauta_liq): o preco de pauta sem o IPI embutido,
	 * menos o desconto da forma de pagamento do pedido e, em lote multiplo, o desconto do lote.
	 */
	public double calcPrecoPautaLiquido(Pedido pedido)
	{
		return pedido.calcPrecoPautaLiquido(this);
	}

	/**
	 * Calcula o desconto
	 */
	private void calcDesconto()
	{
		// The percentage applies to the gross line value; with a quantity or price of 0 the
		// discount is 0.
		this.descontoV = (valor * quantidade * this.descontoP) / 100d;
	}

	public double getVlFlex()
	{
		return vlFlex;
	}

	public void setVlFlex(double vlFlex)
	{
		this.vlFlex = vlFlex;
	}

	public double getPercComissao()
	{
		return percComissao;
	}

	public void setPercComissao(double percComissao)
	{
		this.percComissao = percComissao;
	}

	public void setVlLiquido(double vlLiquido)
	{
		this.vlLiquido = vlLiquido;
	}

	public double getVlLiquido()
	{
		return vlLiquido;
	}

	public void setPrecoComIpi(boolean precoComIpi)
	{
		this.precoComIpi = precoComIpi;
	}

	public boolean isPrecoComIpi()
	{
		return precoComIpi;
	}

	public void setBaseIpi(double baseIpi)
	{
		this.baseIpi = baseIpi;
	}

	public double getBaseIpi()
	{
		return this.baseIpi;
	}

	public void setVlIpi(double vlIpi)
	{
		this.vlIpi = vlIpi;
	}

	public double getVlIpi()
	{
		return this.vlIpi;
	}

	public void setBaseIcmsST(double baseIcmsST)
	{
		this.baseIcmsST = baseIcmsST;
	}

	public double getBaseIcmsST()
	{
		return this.baseIcmsST;
	}

	public void setVlIcmsST(double vlIcmsST)
	{
		this.vlIcmsST = vlIcmsST;
	}

	public double getVlIcmsST()
	{
		return this.vlIcmsST;
	}

	public String getNum_oc()
	{
		return this.num_oc;
	}

	public void setNum_oc(String num_oc)
	{
		this.num_oc = num_oc;
	}

	public String getItem_oc()
	{
		return this.item_oc;
	}

	public void setItem_oc(String item_oc)
	{
		this.item_oc = item_oc;
	}


/**
 * Reads the lot size and lot rate from the product of Global.pedItem, while quantity and price
 * come from this item. With lot 12, quantity 12, price 10 and rate 5, descontoV becomes 6. A
 * quantity below the lot clears the discount, and a quantity of 0 or less leaves descontoV
 * unchanged.
 */
@SuppressWarnings("unused")
private void calcDescLote() {
            ItemPedido pedItem = Global.pedItem;

            double qtdLoteMultiploVenda = pedItem.getProduto()
                            .getQtdLoteMultiploVenda();
            double txDescLote = pedItem.getProduto().getTxDescLote();

	if ((txDescLote > 0) && (qtdLoteMultiploVenda > 0)) {
               if (this.quantidade > 0) {
                   if (this.quantidade >= qtdLoteMultiploVenda) {
                            this.descontoV = (this.valor * this.quantidade * txDescLote) / 100d;
                   	}
                    else{
                           // Abaixo do lote minimo nao ha desconto
                           this.descontoV = 0;
                     }
                }
	}
}

	/**
	 * Only produto is hashed, which matches equals. The result depends on Produto.hashCode.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((produto == null) ? 0 : produto.hashCode());
		return result;
	}

	/**
	 * Quantity, price and discounts are ignored, so contains, indexOf or a HashSet will treat two
	 * lines for the same product as the same item.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ItemPedido other = (ItemPedido) obj;
		if (produto == null)
		{
			if (other.produto != null) return false;
		}
		else if (!produto.equals(other.produto)) return false;
		return true;
	}
}

/*
 * Edits one item of the current order, held in Global.pedido and Global.pedItem, and keeps the
 * item's price, discounts, flex, commission, IPI and ICMS-ST up to date while the user types.
 * onCreate binds the views and either starts a new item from the "PRODUTO" intent extra or edits
 * the item already in Global.pedItem. onStart attaches listeners and calls fillFields to copy the
 * item into the views. From then on, each edit to value, quantity or discount goes through
 * valorTextWatcher into assignText, which updates the item and reruns calcTotal and showTotal.
 * Saving runs validaCampos and, for a new item, appends it to the order's item list before
 * returning to the product browser.
 */
package br.com.zenronor.sarandroid.pedido;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.GlobalActivity;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.database.PautaDB;
import br.com.zenronor.sarandroid.database.ProdutoDB;
import br.com.zenronor.sarandroid.database.SarConfigBD;
import br.com.zenronor.sarandroid.database.StIcmsBD;
import br.com.zenronor.sarandroid.produto.BrowseProduto;
import br.com.zenronor.sarandroid.uimodels.AutoCompleteValorAdapter;
import br.com.zenronor.sarandroid.vo.ItemPedido;
import br.com.zenronor.sarandroid.vo.Municipio;
import br.com.zenronor.sarandroid.vo.Pauta;
import br.com.zenronor.sarandroid.vo.Pedido;
import br.com.zenronor.sarandroid.vo.Produto;
import br.com.zenronor.sarandroid.vo.Representante;
import br.com.zenronor.sarandroid.vo.SarConfig;
import br.com.zenronor.sarandroid.vo.StIcms;

public class UpdatePedItemActivity extends GlobalActivity implements View.OnClickListener, View.OnFocusChangeListener {
	private static final String TAG = "UpdatePedItemActivity";
	
	/**
	 * True when the item was created here from the intent, so saving must append it to the order;
	 * false when an existing item is being edited.
	 */
	private boolean novo;
	
	/**
	 * Code of the product last loaded into the screen; onFocusChange compares the typed code
	 * against it so the product is only looked up again when the code actually changed.
	 */
	String codAntes = "";
	
	EditText etCodProduto;
	EditText etDescricao;
	ImageButton ibSearchProduto;
	AutoCompleteTextView etValor;
	EditText etQuantidade;
	EditText etDescontoP;
	EditText etDescontoV;
	EditText etObservacao;
	EditText etComissao;
	
	EditText etValorIpi;
	EditText etValorIcmsST;
	
	TextView tvDescontoP;
	TextView tvDescontoV;
	TextView tvClasseABC;
	TextView tvEstoque;
	TextView tvQtdVolume;
	TextView tvQtdLoteMultiploVenda;
	TextView tvComissao;
	TextView tvTotalDesconto;
	TextView tvTotalTributos;
	TextView tvValorFlex;
	TextView tvPrecoItemUnico;
	
	Button btSalvar;
	
	/**
	 * Set by calcComissao when the item discount exceeds the representative's commission share,
	 * and read by validaCampos to refuse the save.
	 */
	boolean bloqComissaoVendedor = false;
	
	EditText etNum_oc;
	EditText etItem_oc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The GlobalActivity superclass may already have finished this screen, in which case no
		// view setup should happen.
		if (this.isFinishing()) {
			return;
		}
		// Every later method reads Global.pedido without a null check, so the screen cannot run
		// without a current order.
		if (Global.pedido == null) {
			Log.w(TAG, "sem pedido corrente, encerrando a tela de item");
			this.finish();
			return;
		}
		setContentView(R.layout.activity_update_peditem);
		
		// **** Setup dos controles ****
		
		etCodProduto = (EditText) this.findViewById(R.id.etCodProduto_peditem);
		etDescricao = (EditText) this.findViewById(R.id.etProduto_peditem);
		ibSearchProduto = (ImageButton) this.findViewById(R.id.ibSearchProduto_peditem);
		
		etValor = (AutoCompleteTextView) this.findViewById(R.id.etValor_peditem);
		etQuantidade = (EditText) this.findViewById(R.id.etQuantidade_peditem);
		etDescontoP = (EditText) this.findViewById(R.id.etDescontoP_peditem);
		etDescontoV = (EditText) this.findViewById(R.id.etDescontoV_peditem);
		etObservacao = (EditText) this.findViewById(R.id.etObservacao_peditem);
		tvDescontoP = (TextView) this.findViewById(R.id.tvDescontoP_peditem);
		tvDescontoV = (TextView) this.findViewById(R.id.tvDescontoV_peditem);
		etComissao = (EditText) this.findViewById(R.id.etComissao_item);
		tvComissao = (TextView) this.findViewById(R.id.tvComissao_item);
		
		etValorIpi = (EditText) this.findViewById(R.id.etValorIpi_item);
		etValorIcmsST = (EditText) this.findViewById(R.id.etValorIcmsSt_item);
		
		tvValorFlex = (TextView) this.findViewById(R.id.tvValorFlex_pedItem);
		tvTotalTributos = (TextView) this.findViewById(R.id.tvTotalComTributosItem);
		tvPrecoItemUnico = (TextView) this.findViewById(R.id.tvPrecoItemUnicoItem);
		
		tvTotalDesconto = (TextView) this.findViewById(R.id.tvTotal_peditem_desconto);
		tvClasseABC = (TextView) this.findViewById(R.id.tvClasseProduto_pedItem);
		tvEstoque = (TextView) this.findViewById(R.id.tvEstoque_pedItem);
		
		tvQtdVolume = (TextView) this.findViewById(R.id.tvQtdVolume_pedItem);
		tvQtdLoteMultiploVenda = (TextView) this.findViewById(R.id.tvQtdLoteMultiploVenda_pedItem);
		btSalvar = (Button) this.findViewById(R.id.btSalvar_peditem);
		
		// The description is only ever filled from the selected product, never typed.
		etDescricao.setEnabled(false);
		etDescricao.setFocusable(false);
		
		etNum_oc =  (EditText) this.findViewById(R.id.etNum_oc_item);
		etItem_oc =  (EditText) this.findViewById(R.id.etItem_oc_item);
		

		// **** Processa os parametros recebidos pra descobrir se ta acessando um produto existente ou novo ****
		
		if (Global.pedItem == null) {
			Bundle extras = getIntent().getExtras();
			Produto produto = extras == null ? null : (Produto) extras.get("PRODUTO");
			if (produto == null) {
				Log.w(TAG, "sem produto no intent e sem item corrente");
				this.finish();
				return;
			}
			Global.pedItem = new ItemPedido();
			Global.pedItem.setProduto(produto, true);
			etQuantidade.requestFocus();
			novo = true;
		}
		else {
			novo = false;
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
		// **** Fecha pro usuario nao poder mudar os valores nos casos impossiveis ****
		
		if (Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO) {
			etCodProduto.setFocusable(false);
			ibSearchProduto.setVisibility(Button.GONE);
			etValor.setFocusable(false);
			etQuantidade.setFocusable(false);
			etDescontoP.setFocusable(false);
			etDescontoV.setFocusable(false);
			etComissao.setFocusable(false);
			etObservacao.setFocusable(false);
			etNum_oc.setFocusable(false);
			etItem_oc.setFocusable(false);
			
			btSalvar.setVisibility(Button.GONE);
		}
		
		// Only these four numeric fields get watchers; observation and purchase-order fields are
		// copied into the item by assignFields instead.
		etValor.addTextChangedListener(new valorTextWatcher(etValor));
		etQuantidade.addTextChangedListener(new valorTextWatcher(etQuantidade));
		etDescontoP.addTextChangedListener(new valorTextWatcher(etDescontoP));
		etDescontoV.addTextChangedListener(new valorTextWatcher(etDescontoV));
		
		
	}
	
	/**
	 * Free-text fields have no watchers, so they are copied into the item on pause to keep them
	 * when the screen is left or recreated.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (Global.pedItem != null) {
			assignFields();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ibSearchProduto.setOnClickListener(this);
		btSalvar.setOnClickListener(this);
		etCodProduto.setOnFocusChangeListener(this);
		etValor.setOnFocusChangeListener(this);
		etValor.setOnClickListener(this);
		etQuantidade.setOnFocusChangeListener(this);
		etDescontoP.setOnFocusChangeListener(this);
		etDescontoV.setOnFocusChangeListener(this);
		
		fillFields();
		
		if (!permissaoDesconto()) {
			etDescontoP.setVisibility(EditText.GONE);
			etDescontoV.setVisibility(EditText.GONE);
			tvDescontoP.setVisibility(TextView.GONE);
			tvDescontoV.setVisibility(TextView.GONE);
		} else {
			etDescontoP.setVisibility(EditText.VISIBLE);
			etDescontoV.setVisibility(EditText.VISIBLE);
			tvDescontoP.setVisibility(TextView.VISIBLE);
			tvDescontoV.setVisibility(TextView.VISIBLE);
		}
		
		// In every path the commission views end up visible. For an unsent order, an item without
		// a representative rate share has its commission reset to 0, and the field then shows the
		// representative's own rate. Any exception, including one from Global.getEmpresa(), is
		// silently dropped.
		try {
			if (Global.pedItem.getPercComissao() > 0 && Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO) {
				tvComissao.setVisibility(View.VISIBLE);
				etComissao.setVisibility(View.VISIBLE);
			} else {
				if (Global.getEmpresa().getRepresentante().getDescRateioComissao() > 0){
					tvComissao.setVisibility(View.VISIBLE);
					etComissao.setVisibility(View.VISIBLE);
				}else {
					tvComissao.setVisibility(View.VISIBLE);
					etComissao.setVisibility(View.VISIBLE);
					Global.pedItem.setPercComissao(0);
				} 
				
				etComissao.setText(Util.formataValor2(Global.getEmpresa().getRepresentante().getTaxaComissao()));
			}
		} catch (Exception e) {}
		
		// Enquanto o pedido nao foi enviado, o preco com IPI segue a configuracao atual
		
		if (Global.pedido.getStatus() < Pedido.STATUS_ENVIADO) {
			if (Global.pedItem!=null) {
				Global.pedItem.setPrecoComIpi(this.precoComIpi(this)); 
			}
		} 
	}
	
	/**
	 * Reads the configuration's IPI-included price flag; returns false when the configuration
	 * cannot be read or is null.
	 */
	public boolean precoComIpi(Activity a){
		SarConfigBD scf = new SarConfigBD();
		SarConfig sc = null;
		
			try {
				sc = scf.select(a.getApplicationContext());
			} catch (Exception e) {
				Util.sendError(a, e);
			}		
			
		return sc != null && sc.isPrecoComIpi();
	}
	
	/**
	 * False when there is no order or no price table; a failed lookup is reported and also treated
	 * as not blocking.
	 */
	private boolean pautaBloqueiaDescontos() {
		if (Global.pedido == null || Global.pedido.getPauta() == null) {
			return false;
		}
		try {
			return new PautaDB().bloqueiaDescontos(getApplicationContext(), Global.pedido.getPauta().getId());
		} catch (Exception e) {
			Util.sendError(this, e);
		}
		return false;
	}
	
	/**
	 * The price table's block takes precedence; then the configuration's order discount block
	 * decides. When the configuration cannot be read, discounts stay allowed.
	 */
	private boolean permissaoDesconto() {
		
		if (pautaBloqueiaDescontos()) {
			return false;
		}
		
		SarConfigBD scf = new SarConfigBD();
		SarConfig sc = null;
		
			try {
				sc = scf.select(getApplicationContext());
			} catch (Exception e) {
				Util.sendError(this, e);
			}
			
			if (sc != null) {
				return !sc.isBloqDescontoPedido();
			}		
			
		return true;
	}
	
	private void fillFields() {
		// When the order has a price table, the product's three prices are replaced with that
		// table's prices for the product; an empty result keeps the product's own prices. A
		// non-empty result is read at indexes 0 to 2.
		Produto prod = Global.pedItem.getProduto();
		if (prod != null && Global.pedido.getPauta() != null) {
			int idPauta = Global.pedido.getPauta().getId();
			int idProduto = prod.getIdErp();
			double[] precos = new PautaDB().buscaPrecoProduto(getApplicationContext(), idPauta, idProduto);
			if (precos.length > 0) {
				prod.setValor1(precos[0]);
				prod.setValor2(precos[1]);
				prod.setValor3(precos[2]);
			}
		}
		
		// Without a product, value and quantity cannot be typed and the product details are
		// blanked.
		if (prod == null) {
			etValor.setEnabled(false);
			etQuantidade.setEnabled(false);
			
			codAntes = "";
			etDescricao.setText("");
			
			tvClasseABC.setText("");
			tvEstoque.setText("0.00");
			tvQtdVolume.setText("0.00");
			tvQtdLoteMultiploVenda.setText("0.00");
		}
		else {
			// The price dropdown offers the product's three prices and is only set up while the
			// order is at STATUS_LIBERADO or below.
			if (Global.pedido.getStatus() <= Pedido.STATUS_LIBERADO) {
				etValor.setEnabled(true);
				String[] valores = new String[] {
						String.valueOf(prod.getValor1()),
						String.valueOf(prod.getValor2()),
						String.valueOf(prod.getValor3()),
				};
				AutoCompleteValorAdapter adapter = new AutoCompleteValorAdapter(this, R.layout.simple_list_item_generic, valores);
				etValor.setAdapter(adapter);
				etQuantidade.setEnabled(true);
			}
			codAntes = String.valueOf(prod.getIdErp());
			etDescricao.setText(prod.getDescrDet());
			
			// Any class other than exactly "A", "B" or "C", including null, is shown as "Sem
			// classe".
			if (prod.getClasse() == null || !(prod.getClasse().equals("A") || prod.getClasse().equals("B") || prod.getClasse().equals("C"))) {
				tvClasseABC.setText("Sem classe");
			}
			else {
				tvClasseABC.setText(prod.getClasse());
			}
			
			tvEstoque.setText(Util.formataValor2(prod.getQtdEstoque()));
			tvQtdVolume.setText(Util.formataValor2(prod.getQtdVolume()));
			tvQtdLoteMultiploVenda.setText(Util.formataValor2(prod.getQtdLoteMultiploVenda()));
		}
		
		etCodProduto.setText(codAntes);
		
		// These setText calls go through the watchers added in onCreate, so each one re-enters
		// assignText and recalculates the item as if the user had typed the value.
		if (Global.pedItem.getValor() > 0) {
			etValor.setText(Util.formataValor(Global.pedItem.getValor()));
			// Chooses which of the three product prices is the item's reference price, by the
			// configuration's default price number. Preco starts at 1 and any failure reading the
			// configuration, including a null result, leaves it there; values other than 1, 2 or 3
			// also fall back to the first price. This only happens when the item already has a
			// value.
			int preco = 1; 
			try {
				SarConfig sc = new SarConfigBD().select(getApplicationContext());
				preco = sc.getPrecoPadrao();
			} catch (Exception e) {
				
			}
			if (preco == 1) {
				Global.pedItem.setPrecoPauta(prod.getValor1());
			} else if (preco == 2) {
				Global.pedItem.setPrecoPauta(prod.getValor2());
			} else if (preco == 3) {
				Global.pedItem.setPrecoPauta(prod.getValor3());
			} else {
				Global.pedItem.setPrecoPauta(prod.getValor1());
			}
		}
		else {
			etValor.setText("");
		}
		
		if (Global.pedItem.getQuantidade() > 0) {
			etQuantidade.setText(Util.formataValor(Global.pedItem.getQuantidade()));
		}
		else {
			etQuantidade.setText("");
		}
		
		if (Global.pedItem.getDescontoP() > 0) {
			etDescontoP.setText(Util.formataValor2(Global.pedItem.getDescontoP()));
		}
		else {
			etDescontoP.setText("");
		}
		
		if (Global.pedItem.getDescontoV() > 0) {
			etDescontoV.setText(Util.formataValor(Global.pedItem.getDescontoV()));
		}
		else {
			etDescontoV.setText("");
		}
		
		// Flex, IPI, ICMS-ST and commission fields are only written when positive, so a zero
		// leaves whatever the view already shows.
		if (Global.pedItem.getVlFlex() > 0) {
			tvValorFlex.setText(Util.formataValorMonetario(Global.pedItem.getVlFlex()));
		}
		if (Global.pedItem.getVlIpi() > 0) {
			etValorIpi.setText(Util.formataValorMonetario(Global.pedItem.getVlIpi()));
		}
		if (Global.pedItem.getVlIcmsST() > 0) {
			etValorIcmsST.setText(Util.formataValorMonetario(Global.pedItem.getVlIcmsST()));
		}
		if (Global.pedItem.getPercComissao() > 0) {
			etComissao.setText(Util.formataValor2(Global.pedItem.getPercComissao()));
		}
		
		etObservacao.setText(Global.pedItem.getObservacao());
		etNum_oc.setText(Global.pedItem.getNum_oc());
		etItem_oc.setText(Global.pedItem.getItem_oc());
		
		calcTotal();
		
		showTotal();
	}

	/**
	 * Liquid value is always recomputed; flex, commission, IPI and ICMS-ST only for unsent orders,
	 * so a sent order keeps its stored amounts. Flex and commission run after the liquid value
	 * because they read it, and ICMS-ST runs after IPI because its margin base adds the IPI
	 * amount.
	 */
	private void calcTotal() {
		calculaValorLiquido();
		
		if (Global.pedido.getStatus() < Pedido.STATUS_ENVIADO) {
			calculaFlex();
			calcComissao();
			calcIpi();
			calcIcmsST();
		} 
	}

	/**
	 * Lot discount: when quantity is a whole multiple of the product's lot size, the unit value
	 * becomes the reference price minus the lot rate. Example: reference 50.00, rate 10, lot 6,
	 * quantity 12 gives 50 - 0.5 × 10 = 45.00. A quantity that is not a multiple reverts the value
	 * to the reference price. A zero lot size or rate changes nothing.
	 */
	private void calculaDescLote() {
		// Desconto Lote
		ItemPedido item = Global.pedItem;
		double quant = item.getQuantidade();
		double vl = item.getValor();
		double qtdLote = item.getProduto().getQtdLoteMultiploVenda();
		double txdl = item.getProduto().getTxDescLote();
		double precoPauta = item.getPrecoPauta();
		
		if (quant>0 && vl>0 && qtdLote>0 && quant%qtdLote==0 && txdl>0) {
			double valorFinal = precoPauta- (precoPauta/100)*txdl;
			
			Global.pedItem.setValor(valorFinal);
			etValor.setText(Util.formataValor4(Global.pedItem.getValor()));
		} else if (quant>0 && qtdLote>0 && txdl>0 && quant%qtdLote!=0) {
			double valorFinal = precoPauta;
			
			Global.pedItem.setValor(valorFinal);
			etValor.setText(Util.formataValor(Global.pedItem.getValor()));
		}
	}
	
	/**
	 * Progressive price-table price for the item's total weight: this item's weight (quantity
	 * times the product weight) plus the order's getTotalPeso for the same product, passed to
	 * PautaService. Returns 0 when the order has no price table.
	 */
	private double calculaDescPautaRet() {
		if (Global.pedido.getPauta() == null)
			return 0.0;
		
		ItemPedido item = Global.pedItem;
		double valorItem = 0.0;
		double precoFinal = 0.0;
		int idProd = item.getProduto().getId();
		double valorItemPeso = new ProdutoDB().buscaPesoProduto(getApplicationContext(), idProd);
		valorItem = item.getQuantidade() * valorItemPeso;
		double valorTotal = valorItem + Global.pedido.getTotalPeso(getApplicationContext(), idProd);
		
		precoFinal = PautaService.precoDescPautaProgressivo(getApplicationContext(), Global.pedido, item, valorTotal);

		return precoFinal;
	}
	
	/**
	 * Only a price table whose discount type reads 2 applies the progressive price; the type is 0
	 * when the table cannot be loaded, so nothing changes then.
	 */
	private void calculaDescPauta() {
		if (Global.pedido.getPauta() != null) {
			ItemPedido item = Global.pedItem;
			double precoPauta = item.getPrecoPauta();
			double valorFinal = calculaDescPautaRet();
			int idPauta = Global.pedido.getPauta().getId();
			PautaDB pautaDB = new PautaDB();
			int tpDesconto = 0;
			
			try {
				Pauta pautaCompleta = pautaDB.selectByID(getApplicationContext(), idPauta);
				if (pautaCompleta != null) {
					tpDesconto = pautaCompleta.getTpDesconto();
				}
			} catch (Exception e) {
				Util.sendError(this, e);
			}

			if (Global.pedido.getPauta() != null) {
				if (tpDesconto == 2) {
					// The progressive price is used only if it is positive and below the reference
					// price; otherwise the value is reset to the reference price, but only while
					// the item still fails validation.
					if (valorFinal > 0 && precoPauta > valorFinal) {
						Global.pedItem.setValor(valorFinal);
						etValor.setText(Util.formataValor4(Global.pedItem.getValor()));
					} else if (validaCampos() != null){
						Global.pedItem.setValor(precoPauta);
						etValor.setText(Util.formataValor(Global.pedItem.getValor()));
					}
				}
			}
		}
	}
	
	/**
	 * A promotional price replaces the value only when it is positive and lower than the current
	 * value, so it never raises the price.
	 */
	private void aplicaDescPromo() {
		double promocional = DescPromoService.precoPromocional(getApplicationContext(), Global.pedido, Global.pedItem);
		if (promocional > 0 && promocional < Global.pedItem.getValor()) {
			Global.pedItem.setValor(promocional);
			etValor.setText(Util.formataValor4(Global.pedItem.getValor()));
		}
	}
	
	/**
	 * Liquid value is the gross amount minus the item's percent discount, then minus the payment
	 * method's percent discount. A price that includes IPI is divided back to its pre-IPI amount
	 * first. Example: value 110, IPI 10%, quantity 2 gives 200; 5% item discount gives 190; 2%
	 * payment discount gives 186.20.
	 */
	private void calculaValorLiquido() {
		ItemPedido item = Global.pedItem;
		
		double total = item.getValor() * item.getQuantidade();
		if (Global.pedItem.isPrecoComIpi()) {
			total = item.getValor()/(1.0 + item.getProduto().getAliqIpi()/100.0) * item.getQuantidade();
		}
		
		double brutoComDescontoP = total - total * item.getDescontoP() / 100.0;
		double liquidoComDescontoFat = brutoComDescontoP - brutoComDescontoP * Global.pedido.getFormapag().getDescontoPerc() / 100.0;
		Global.pedItem.setVlLiquido(liquidoComDescontoFat);
	}
	
	/**
	 * Flex is the liquid value minus the net reference price for the same quantity, and is 0 when
	 * the order does not allow flex. Example: liquid 186.20, net reference 98 per unit for 2 units
	 * gives -9.80. It is stored on the item and shown even when zero.
	 */
	private void calculaFlex() {
		double flex = 0;
		double precoPauta = calcPrecoPautaLiquido();
		double precoItem = Global.pedItem.getVlLiquido();
		
		if (Global.pedido.isPermiteFlex()) {
			flex = precoItem - precoPauta * Global.pedItem.getQuantidade();
		}
		Global.pedItem.setVlFlex(flex);
		
		tvValorFlex.setText(Util.formataValorMonetario(flex));
	}
	
	/**
	 * The IPI base is the liquid value when the product takes discounts out of the IPI base;
	 * otherwise it is the gross amount, taken without IPI when the price includes it. Example:
	 * base 200 at 10% gives IPI 20.
	 */
	private void calcIpi() {
		ItemPedido item = Global.pedItem;
		double total = 0.0;
		if (item.getProduto().isDescIpiBc()) {
			total = Global.pedItem.getVlLiquido();
		} else {
			if (Global.pedItem.isPrecoComIpi()) {
				total = item.getValor()/(1.0 + item.getProduto().getAliqIpi()/100.0) * item.getQuantidade();
			} else {
				total = item.getQuantidade() * item.getValor();
			}
		}
		
		Global.pedItem.setBaseIpi(total);
		Global.pedItem.setVlIpi(Global.pedItem.getBaseIpi() * item.getProduto().getAliqIpi() / 100.0);
		
		etValorIpi.setText(Util.formataValorMonetario(Global.pedItem.getVlIpi()));
	}
	
	private void calcIcmsST() {
		ItemPedido item = Global.pedItem;
		int codSt = Global.pedItem.getProduto().getCodSt();
		double icmsST = 0;
		int modelBC = 0;
		double basePautaST = 0;
		double baseCalculoIcmsSt = 0.0;
		// A client without a municipality or state is looked up with an empty state code, and a
		// null specific-ST code becomes empty.
		Municipio m = Global.pedido.getCliente().getMunicipio();
		String uf = (m == null || m.getUf() == null) ? "" : m.getUf();
		String stEsp = Global.pedido.getCliente().getStEspecifica();
		double valorLiquido = item.getVlLiquido();
		
		if (Global.pedido.getPauta() != null) {
			int idPauta = Global.pedido.getPauta().getId();
			int idProdutoErp = Global.pedItem.getProduto().getIdErp();
			
			basePautaST = new PautaDB().buscaValorPautaIcmsST(getApplicationContext(), idPauta, idProdutoErp);
		}
		
		if (stEsp == null) {
			stEsp = "";
		}
		
		// Client type for the ICMS-ST lookup is taken from the client's person type,
		// state-registration indicator and final-consumer flag, checked in this order.
		int tipoCli;
		if (Global.pedido.getCliente().getPessoa() == 2 && 
				(Global.pedido.getCliente().getIndicadorIe() == 1 || 
						Global.pedido.getCliente().getIndicadorIe() == 2)) {
			tipoCli = 4; //PJ CONTRIBUINTE OU PJ CONTRIBUINTE ISENTO = TIPO 4
		} else if (Global.pedido.getCliente().getPessoa() == 2) {
			tipoCli = 2; //PJ NAO CONTRIBUINTE = TIPO 2
		} else if (Global.pedido.getCliente().isConsFinal() &&
				(Global.pedido.getCliente().getIndicadorIe() == 1 || 
						Global.pedido.getCliente().getIndicadorIe() == 2)) {
			tipoCli = 3; //CONSUMIDOR FINAL CONTRIBUINTE OU CONTRIBUINTE ISENTO = TIPO 3
		} else if (Global.pedido.getCliente().getIndicadorIe() == 1
				|| Global.pedido.getCliente().getIndicadorIe() == 2) {
			tipoCli = 1; //SE NAO FOR NENHUM DOS ANTERIORES, MAS SEJA CONTRIBUINTE OU CONTRIBUINTE ISENTO = TIPO 1
		} else {
			tipoCli = 0; //QUALQUER OUTRA SITUACAO = TIPO 0
		}
		
		StIcms stic = null;
		
		try {
			int idEmpresa = Global.getEmpresa().getId();
			stic = new StIcmsBD().getIcmsSt(getApplicationContext(), idEmpresa, codSt, uf, stEsp, tipoCli);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		// The base-calculation mode comes from the ST rule with spaces removed; a missing rule,
		// the text "null" or an empty string all fall to mode 99, which only the margin branch
		// below can use.
		String strModelBCST;
		if ((stic != null) && (!(strModelBCST = stic.getModalBCIcmsST().replaceAll(" ", "")).equals(null)) && !(strModelBCST.equals("null")) && !(strModelBCST.equals(""))) {
			modelBC = Integer.parseInt(strModelBCST);
		} else {
			modelBC = 99;
		}
		
		// Mode 5 with a price-table ST value: the base is that table value times the quantity, and
		// the item's own ICMS on the liquid value is subtracted from the ST tax on that base.
		if (stic != null && stic.getAliqIcmsST() > 0 && modelBC == 5 && basePautaST > 0) {
			String values = "Liquido: "+ valorLiquido +". IPI: "+ Global.pedItem.getVlIpi()+".";
			values += " Modal: "+ stic.getModalBCIcmsST()+". ICMS: "+ stic.getAliqIcms() +". ICMS-ST: "+ stic.getAliqIcmsST();
			Log.d("Valores: ", values);
			
			baseCalculoIcmsSt = basePautaST * item.getQuantidade();
			
			double valorIcmsProprio = 0.0;
			valorIcmsProprio = valorLiquido / 100.0 * stic.getAliqIcms();
			
			icmsST = (baseCalculoIcmsSt / 100.0 * stic.getAliqIcmsST()) - valorIcmsProprio;
		} else if (stic != null && stic.getAliqIcmsST() > 0 && stic.getPercMargValorIcmsST() > 0) {
			String values = "Liquido: "+ valorLiquido +". IPI: "+ Global.pedItem.getVlIpi()+".";
			values += " Perc Marg: "+ stic.getPercMargValorIcmsST()+". ICMS: "+ stic.getAliqIcms()+". ICMS-ST: "+ stic.getAliqIcmsST();
			Log.d("Valores: ", values);
			
			double valorComIpi = valorLiquido + Global.pedItem.getVlIpi();
			
			baseCalculoIcmsSt = valorComIpi + valorComIpi / 100 * stic.getPercMargValorIcmsST();
			
			double valorIcmsProprio = 0.0;
			valorIcmsProprio = valorLiquido / 100.0 * stic.getAliqIcms();
			
			icmsST = (baseCalculoIcmsSt / 100.0 * stic.getAliqIcmsST()) - valorIcmsProprio;
		} else {
			// With no rule or no ST rate, base and ICMS-ST are both zeroed so an earlier value
			// does not linger on the item.
			baseCalculoIcmsSt = 0;
			icmsST = 0;
		}
		
		Global.pedItem.setBaseIcmsST(baseCalculoIcmsSt);
		Global.pedItem.setVlIcmsST(icmsST);
		etValorIcmsST.setText(Util.formataValorMonetario(Global.pedItem.getVlIcmsST()));
	}
	
	/**
	 * Net unit reference price, comparable with the liquid value: the price without IPI when it
	 * includes IPI, then minus the payment discount, then minus the lot rate when quantity is a
	 * whole lot multiple. Example: 110 with IPI 10% gives 100, minus 2% gives 98, with quantity
	 * 12, lot 6 and rate 5 gives 93.10. A zero lot size makes the remainder NaN, so no lot
	 * discount applies.
	 */
	private double calcPrecoPautaLiquido() {
		double vlItem;
		vlItem = Global.pedItem.getPrecoPauta();
		double quant = Global.pedItem.getQuantidade();
		double qtdLote = Global.pedItem.getProduto().getQtdLoteMultiploVenda();
		double txdl = Global.pedItem.getProduto().getTxDescLote();
		
		if (Global.pedItem.isPrecoComIpi()) {
			vlItem = vlItem / (1.0 + Global.pedItem.getProduto().getAliqIpi() / 100.0);
		}

		vlItem = vlItem - (vlItem / 100) * Global.pedido.getFormapag().getDescontoPerc();

		if (quant % qtdLote == 0 && txdl > 0) {
			vlItem -= (vlItem / 100) * txdl;
		}
		
		return vlItem;
	}

	/**
	 * Commission rate for the item. Without a representative it is the product's rate. With a
	 * representative who has a rate share, for clients whose network flag is not 1, the base rate
	 * comes from the representative when their commission origin is 1, else from the product. Any
	 * other representative leaves the rate at 0.
	 */
	public void calcComissao() {
		double percComissao = 0;
		double tx = 0;
		double liquido = Global.pedItem.getVlLiquido();
		double precoTabela = calcPrecoPautaLiquido();
		int redeCli = Global.pedido.getCliente().getDesc_cliente_rede();
		
		bloqComissaoVendedor = false;
		
		Representante r = null;
		try {
			r = Global.getEmpresa().getRepresentante();
		} catch (WarningException e) {
			Log.w(TAG, "calcComissao sem sessao: " + e.getMessage());
		}
		if (r == null) {
			Log.w(TAG, "calcComissao sem representante: usando a comissao do produto");
			tx = Global.pedItem.getProduto().getTxComissao();
			
		} else if (r.getDescRateioComissao() > 0 && redeCli != 1){
			if (r.getOrigemComissao() == 1) {
				tx = r.getTaxaComissao();
			} else {
				tx = Global.pedItem.getProduto().getTxComissao();
			}
			
			String values = "Item: "+ tx +". Liquido: "+ liquido +". TxRateio: "+ r.getDescRateioComissao() +" Pauta liquido: "+ precoTabela;
			Log.d("COMISSÃO", values);
			
			// The item's discount over the net reference price lowers the commission by half of
			// it, capped at half of the smaller of rate and share. Example: reference 100, liquid
			// 190 for 2 units gives a 5% discount; with rate 6 and share 4 the discount exceeds 4,
			// so the rate becomes 6 - 2 = 4 and saving is blocked. A price above the reference
			// gives a negative discount and leaves the rate unchanged.
			if (tx > 0 && liquido > 0 && r.getDescRateioComissao() > 0) {
				double descItem = 0.0;
				
				// Percentual de desconto do item sobre o preco de pauta liquido
				descItem = ((precoTabela - (liquido / Global.pedItem.getQuantidade())) / precoTabela) * 100;
				double taxaComissao = (tx > r.getDescRateioComissao()) ? r.getDescRateioComissao() : tx;
				
				
				if (tx == Global.pedItem.getDescontoP()) {
					tx = tx - (descItem / 2);
					bloqComissaoVendedor = false;
				} else if (descItem > taxaComissao) {
					Toast.makeText(getApplicationContext(), "Desconto de "+ Util.formataValor2(descItem) +"% é superior a taxa de rateio de comissão "+
							Util.formataValor2(taxaComissao) +"% do vendedor!", Toast.LENGTH_SHORT).show();
					tx = tx - (taxaComissao / 2);
					bloqComissaoVendedor = true;
				} else if (descItem > 0) {
					tx = tx -  (descItem / 2);
					bloqComissaoVendedor = false;
				}
				
				// The reduction can never push the rate below zero.
				tx = tx < 0 ? 0 : tx;
			}
		}
		
		percComissao = tx;
		Global.pedItem.setPercComissao(percComissao);
		etComissao.setText(Util.formataValor2(percComissao));
	}
	
	/**
	 * Total shown is liquid value plus IPI plus ICMS-ST, and the unit price is that total over the
	 * quantity; non-positive results are shown as zero.
	 */
	private void showTotal() {
		ItemPedido item = Global.pedItem;
		double desconto = item.getDescontoV();
		double preco = item.getVlLiquido() + item.getVlIpi() + item.getVlIcmsST();
		double precoUnico = preco / item.getQuantidade();
		
		if(desconto > 0){
			tvTotalDesconto.setText(Util.formataValorMonetario(desconto));
		}else{
			tvTotalDesconto.setText(Util.formataValorMonetario(0.0));
		}
		
		if(preco > 0){
			tvTotalTributos.setText(Util.formataValorMonetario(preco));
		}else{
			tvTotalTributos.setText(Util.formataValorMonetario(0.0));
		}
		
		if (precoUnico > 0) {
			tvPrecoItemUnico.setText(Util.formataValorMonetario(precoUnico));
		} else {
			tvPrecoItemUnico.setText(Util.formataValorMonetario(0.0));
		}
	
	}
	
	/**
	 * Percent and value discounts exclude each other: once one is above zero the other field is
	 * disabled, and if both are set the percent field stays enabled. The rewrite of the value
	 * field goes back through its watcher into assignText, which calls this with false, so the
	 * rewrite happens only once.
	 */
	private void ajustaDesconto(boolean descontoTexto){
		// Ajusta possibilidade de ambos os descontos
		double descP = Global.pedItem.getDescontoP();
		double descV = Global.pedItem.getDescontoV();
		if (descP == 0 && descV == 0) {
			etDescontoP.setEnabled(true);
			etDescontoV.setEnabled(true);
		}
		else if (descP > 0) {
			etDescontoP.setEnabled(true);
			etDescontoV.setEnabled(false);
		}
		else if (descV > 0) {
			etDescontoP.setEnabled(false);
			etDescontoV.setEnabled(true);
		}
		
		// Aceita digitacao no desconto valor
		if (descontoTexto) {
			etDescontoV.setText(descV > 0 ? Util.formataValor(descV) : "");
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public void onClick(View arg0) {
		// The current item or order may already have been cleared, for example by a save, so late
		// clicks are dropped.
		if (Global.pedItem == null || Global.pedido == null || this.isFinishing()) {
			Log.w(TAG, "clique ignorado: item ou pedido corrente ausente");
			return;
		}
		Produto prod = Global.pedItem.getProduto();
		// Searching for another product closes this screen and reopens the browser with the
		// current product and price table.
		if (arg0 == ibSearchProduto) {
			this.finish();
			abreConsultaProduto(prod);
		}
		else if (arg0 == etValor) {
			etValor.showDropDown();
		}
		else if (arg0 == btSalvar) {
			assignFields();
			String valida = validaCampos();
			if (valida == null) {
				if (novo) {
					// Only a new item is appended; an edited item is already in the order's list
					// and was changed in place.
					Global.pedido.getPedItens().add(Global.pedItem);
					Toast.makeText(getApplicationContext(), 
							"Produto adicionado: " + Global.pedItem.getQuantidade() + prod.getUnidade() + " " + prod.getNome(), 
							Toast.LENGTH_SHORT).show();
					Global.pedItem = null;
					this.finish();
					abreConsultaProduto(prod);
				}
				else {
					Global.pedItem = null;
					this.finish();
				}
			}
			else {
				Toast.makeText(getApplicationContext(), valida, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void abreConsultaProduto(Produto produto) {
		Intent intent = new Intent(UpdatePedItemActivity.this, BrowseProduto.class);
		intent.putExtra("PRODUTO", produto);
		intent.putExtra("PAUTA", Global.pedido.getPauta());
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Also refreshes the totals, since this runs both on pause and right before validation.
	 */
	private void assignFields() {
		Global.pedItem.setObservacao(etObservacao.getText().toString());
		Global.pedItem.setNum_oc(etNum_oc.getText().toString());
		Global.pedItem.setItem_oc(etItem_oc.getText().toString());
		
		showTotal();
	}
	
	/**
	 * Returns null when the item may be saved, otherwise the message to show. Checks run in order:
	 * product, nonzero value and quantity, value discount not above the gross amount, allowed
	 * prices, promotion rules, minimum final value, commission block, then lot multiple. Any
	 * exception is reported and the save is refused.
	 */
	private String validaCampos() {
		try {
			Produto produto = Global.pedItem.getProduto();
			
			if (produto == null) {
				return "Selecione um produto";
			}
			
			double valor = Global.pedItem.getValor();
			if (valor == 0) {
				return "Valor nao pode ser 0";
			}
			
			if (Global.pedItem.getQuantidade() == 0) {
				return "Quantidade nao pode ser 0";
			}
			
			if (Global.pedItem.getDescontoV() - (Global.pedItem.getQuantidade() * valor) > 0.001) {
				return "Valor do desconto não deve ultrapassar o valor do produto";
			}
			
			double quant = Global.pedItem.getQuantidade();
			double valor1 = produto.getValor1();
			double qtdLote = produto.getQtdLoteMultiploVenda();
			double txdl = produto.getTxDescLote();
			String valor1f = Util.formataValor4(produto.getValor1());
			String valor4f = Util.formataValor4(valor);
			// With a whole lot multiple the reference for comparison is the first price minus the
			// lot rate, compared as 4-decimal text.
			if (qtdLote>0 && quant%qtdLote==0 && txdl>0) {
				valor1f = Util.formataValor4(valor1- (valor1/100)* txdl);
			}
			
			double valorRet = calculaDescPautaRet();
			
			
			double promocional = DescPromoService.precoPromocional(getApplicationContext(), Global.pedido, Global.pedItem);
			
			// With price blocking on, the value must equal one of the three prices exactly, or
			// match the lot price, the progressive table price or the promotional price at 4
			// decimals.
			if (bloqueiaPreco() && valor != produto.getValor1() && valor != produto.getValor2() && valor != produto.getValor3() && !valor1f.equals(valor4f)
					&& !Util.formataValor4(valor).equals(Util.formataValor4(valorRet)) 
					&& !Util.formataValor4(valor).equals(Util.formataValor4(promocional))) {
				return "Valor unitário do produto diverge dos preços permitidos )";
			}
			
			// A promotional product under promotion blocking (forced on by the price table's
			// discount block) gets the same price check and may not carry a value discount.
			if (bloqueiaPrecoPromocional() && produto.isPrecoPromocional()) {
				if (valor != produto.getValor1() && valor != produto.getValor2() && valor != produto.getValor3() && !valor1f.equals(valor4f)
						&& !Util.formataValor4(valor).equals(Util.formataValor4(valorRet))
						&& !Util.formataValor4(valor).equals(Util.formataValor4(promocional))) {
					return "Produto em promoção. Alteração de preço não permitda";
				}
				if (Global.pedItem.getDescontoV() > 0) {
					return "Produto em promoção. Desconto não permitdo";
				}
			}
			
			double maxDiff = 0.001;
			
			// The floor price is the lowest of the reference price, a positive progressive table
			// price and a positive promotional price.
			double preco1 = Global.pedItem.getPrecoPauta();
			if (valorRet > 0 && preco1 > valorRet ) {
				preco1 = valorRet;
			} 
			if (promocional > 0 && preco1 > promocional) {
				preco1 = promocional;
			}
			
			String origemDescMax = Global.getEmpresa().getOrigemDescMax();
			int idProd = Global.pedItem.getProduto().getId();
			
			double descMaxProd = new ProdutoDB().buscaDescMaxProduto(getApplicationContext(), idProd);
			double descMaxRep = Global.getEmpresa().getRepresentante().getDescontoMaximo();

			double valCompMax;
			// The representative's maximum discount replaces the product's when the origin is "R",
			// or when it is "A" and the representative has a positive maximum.
			if (("A".equals(origemDescMax) && descMaxRep>0) || ("R".equals(origemDescMax))) {
				descMaxProd = descMaxRep;
			}
			// Example: quantity 10, floor 20, max discount 10% gives a minimum of 180; value 17
			// with no value discount gives 170, so the save is refused. A max discount of 0 skips
			// this check.
			valCompMax = Global.pedItem.getQuantidade() * preco1 * (100 - descMaxProd) / 100;
			double valorFinal = (Global.pedItem.getQuantidade() * valor) - Global.pedItem.getDescontoV();
			
			if (descMaxProd > 0 && valCompMax - valorFinal > maxDiff) {
				// Clearing these fields and resetting the value goes through the watchers, so the
				// item's discounts and value are reset and totals recomputed before the message is
				// returned.
				etDescontoP.setText("");
				etDescontoV.setText("");
				if ( valorRet > 0 && Global.pedItem.getPrecoPauta() > valorRet) {
					etValor.setText(Util.formataValor4(valorRet));
				} else {					
					etValor.setText(Util.formataValor(Global.pedItem.getPrecoPauta()));
				}
				return "Valor final ("+ Util.formataValorMonetario(valorFinal) +") abaixo do permitido ("+ Util.formataValorMonetario(valCompMax) +")";
			}
			
			if (bloqComissaoVendedor) {
				return "Desconto maior que a comissão!";
			}
			
			// Products that allow selling outside the lot multiple only get a warning; others are
			// refused. A zero lot size gives a NaN remainder, which passes both checks.
			if (produto.isPermiteVendaDifLote() && Global.pedItem.getQuantidade() % produto.getQtdLoteMultiploVenda() > 0) {
				Toast.makeText(getApplicationContext(), "Quantidade informada ("+Global.pedItem.getQuantidade()+") diverge do lote múltiplo de venda ("+produto.getQtdLoteMultiploVenda()+")", Toast.LENGTH_SHORT).show();
			} else if (Global.pedItem.getQuantidade() % produto.getQtdLoteMultiploVenda() > 0) {
				return "Quantidade informada ("+Global.pedItem.getQuantidade()+") diverge do lote múltiplo de venda ("+produto.getQtdLoteMultiploVenda()+")";
			} 
			
			return null;	
			
		} catch (Exception e) {
			Util.sendError(this, e);
		}
		return "Erro desconhecido";
	}
	
	
	/**
	 * False when the configuration cannot be read.
	 */
	private boolean bloqueiaPreco() {
		SarConfigBD scf = new SarConfigBD();
		SarConfig sc = null;
		
		try {
			sc = scf.select(getApplicationContext());
		} catch (Exception e) {
			Util.sendError(this, e);
		}
		
		return sc != null && sc.isBloqPrecoPedido();
	}
	
	private boolean bloqueiaPrecoPromocional() {

		// A price table that blocks discounts also turns on promotional price blocking regardless
		// of the configuration.
		if (pautaBloqueiaDescontos()) {
			return true;
		}
		
		SarConfigBD scf = new SarConfigBD();
		SarConfig sc = null;
		
			try {
				sc = scf.select(getApplicationContext());
			} catch (Exception e) {
				Util.sendError(this, e);
			}		
			
		return sc != null && sc.isBloqPrecoPromocional();
	}
	
	/**
	 * Empty text counts as 0; text that does not parse resets the field to "0" with the cursor
	 * after it and stores 0.
	 */
	public void assignText(EditText campo, String val) {
		double v;
		try {
			v = val.equals("") ? 0 : Double.parseDouble(val);
		}
		catch (Exception e) {
			campo.setText("0");
			campo.setSelection(1);
			v = 0;
		}
		
		if (campo == etValor) {
			Global.pedItem.setValor(v);
			ajustaDesconto(true);
		}
		else if (campo == etQuantidade) {
			// A new quantity reruns the lot, progressive table and promotional prices in that
			// order, each able to overwrite the value; promotional runs last and only lowers it.
			// This is skipped for sent orders.
			Global.pedItem.setQuantidade(v, true);
			
			if (Global.pedido.getStatus() < Pedido.STATUS_ENVIADO) {
				calculaDescLote();
				calculaDescPauta();
				aplicaDescPromo();
			}
			ajustaDesconto(true);
		}
		else if (campo == etDescontoP) {
			Global.pedItem.setDescontoP(v);
			ajustaDesconto(true);
		}
		else if (campo == etDescontoV) {
			Global.pedItem.setDescontoV(v);
			ajustaDesconto(false);
		}
		
		calcTotal();

		showTotal();
	}
	
	/**
	 * Gaining focus clears a lone "0" so typing replaces it, and focusing the value field opens
	 * its price dropdown through onClick.
	 */
	@Override
	public void onFocusChange(View v, boolean b) {
		try {
			if (b) {
				TextView t = (TextView) v;
				if (t.getText().toString().equals("0")) {
					t.setText("");
				}
				if (v == etValor) {
					etValor.performClick();
				}
			}
			else {
				if (v == etCodProduto) {
					String codDigitado = etCodProduto.getText().toString();
					// On leaving the code field with a new non-empty code, the product is loaded
					// by company and ERP id within the order's price table. The code is parsed as
					// a long before it enters the query, so non-numeric text throws and is
					// reported instead of queried. A code that matches nothing is handed to
					// setProduto as returned.
					if (codDigitado != null && !codDigitado.isEmpty() && !codDigitado.equals(codAntes)) {
						// O codigo e convertido para numero antes de entrar na consulta
						Produto produto = (new ProdutoDB()).select(getApplicationContext(), 
								  "A.id_empresa = "+ Global.getEmpresa().getId()
								+ " AND A.id_erp = "+ Long.parseLong(codDigitado.trim()), null, Global.pedido.getPauta());
						Global.pedItem.setProduto(produto, true);
						fillFields();
					}
				}
			}
		} catch (Exception e) {
			Util.sendError(this, e);
		}
	}

	/**
	 * Reformats a numeric field after each edit and pushes the result into the item through
	 * assignText.
	 */
	private class valorTextWatcher implements TextWatcher {

		EditText et;
		int selection;
		/**
		 * Set before this watcher's own setText, which fires it again; the nested call clears the
		 * flag and returns, so each user edit is formatted and assigned once.
		 */
		boolean updating;

		public valorTextWatcher(EditText campo) {
			this.et = campo;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (updating) {
				updating = false;
				return;
			}
			CharSequence charSeq = et.getText();
			String valStr = Util.formataNumero(charSeq.toString());

			if (charSeq.length() == 0) {
				valStr = "";
			}
			updating = true;
			et.setText(valStr);
			// The saved cursor position is clamped to the new text length so setSelection cannot
			// go out of range after formatting changes the length.
			if (selection < 0 || selection > valStr.length()) {
				selection = valStr.length();
			}
			et.setSelection(selection);
			assignText(et, valStr);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Cursor position to restore after reformatting, taken from the selection and lengths
			// before the change.
			selection = (after-s.length()+et.getSelectionStart());
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

}

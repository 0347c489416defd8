/*
 * Shows and edits the header of the order held in Global.pedido, which every method here reads and
 * writes directly. onCreateView binds the views and locks them for orders already sent. onStart
 * loads the credit-block setting and, on a background thread, the overdue summary, payment forms
 * and pautas, then on the UI thread rebuilds the spinners (loadValues), fills them from the order
 * (fillFields) and recomputes the totals (atualizarResumoPedido). onResume attaches the listeners
 * that write user choices back to the order. The save button runs validaCampos, handles its
 * sentinel results by switching the payment form, and hands a valid order to SalvarPedidoTask.
 */
package br.com.zenronor.sarandroid.pedido;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.cliente.BrowseCTRActivity;
import br.com.zenronor.sarandroid.cliente.BrowseClienteActivity;
import br.com.zenronor.sarandroid.consulta.historico.HistoricoActivity;
import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.database.ContasReceberDB;
import br.com.zenronor.sarandroid.database.FormaPagamentoDB;
import br.com.zenronor.sarandroid.database.PautaDB;
import br.com.zenronor.sarandroid.database.SarConfigBD;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.FormaPagamento;
import br.com.zenronor.sarandroid.vo.Pauta;
import br.com.zenronor.sarandroid.vo.Pedido;
import br.com.zenronor.sarandroid.vo.SarConfig;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fragment is its own listener for clicks, spinner selections and focus changes; each callback
 * compares the source view against the fields below to decide what to update.
 */
public class MainPedidoFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {

    private static final String TAG = "MainPedidoFragment";
	/**
	 * Static, so the reference outlives this fragment's view; onDestroyView clears it only while
	 * it still points at this instance's widget.
	 */
	public static EditText etCodCliente;
	public static ImageButton ibSearchCliente;
	/**
	 * Client code text last written by fillFields; onFocusChange skips the database lookup when
	 * the typed code still equals it.
	 */
	String codAntes = "";
	private View rootView;
	private TextView tvNumero, tvData, tvNumeroERP, tvDataEmissao, tvQtdTotal, tvTotalDesconto, tvTotalGeral, tvTotalProdutos;
	private TextView tvCodLiberacao, tvAcrescimoPedido, tvValorPedidoMinimo;
	private Spinner spStatus, spTipo, spFormaPag, spPauta;
	private EditText etCliente, etDescontoP, etDescontoV, etObservacao, etCodLiberacao;
	private TableRow tableRowPedidoMinimo, tableRowAcrescimo, tableRowERP1, tableRowERP2;
	private CheckBox chkPermiteFlex;
	private Button btSalvar, btHistorico;
	/**
	 * Backs spFormaPag one to one, so a spinner position is also an index into this list.
	 */
	List<FormaPagamento> listForPagtos = new ArrayList<>();
	/**
	 * Backs spPauta one to one; the pauta spinner may add a "Nenhuma" entry at index size(), which
	 * stands for no pauta.
	 */
	List<Pauta> listPautas = new ArrayList<>();
	/**
	 * Set by the overdue checks and read by validaCodigoLiberacao to decide whether a release code
	 * is required.
	 */
	private boolean clienteAtraso = false;
	private int diasClienteAtraso = 0;
    private int diasBloqueioCredito = 0;
    // Eventos onItemSelected do spinner de forma de pagamento disparados enquanto isFormaPagBloq estiver ativo
    // ou antes de bloqFormaPagTimestamp sao ignorados, para nao sobrescrever a forma de pagamento do pedido.
    private boolean isFormaPagBloq = false;
    private long bloqFormaPagTimestamp = 0;
	public static boolean PEDIDO_CONSULTA = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_pedido,  container, false);

        // Restaura a forma de pagamento salva em onSaveInstanceState quando o fragment e recriado.
        if (savedInstanceState != null && Global.pedido != null) {
            // -1 means the key was not saved; onSaveInstanceState writes it only when the order
            // had a payment form.
            int savedFormaPagId = savedInstanceState.getInt("selectedFormaPagId", -1);
            if (savedFormaPagId != -1) {
                try {
                    FormaPagamentoDB fpDB = new FormaPagamentoDB();
                    FormaPagamento fpRecuperada = fpDB.selectId(getActivity(), savedFormaPagId);
                    if (fpRecuperada != null) {
                        Global.pedido.setFormapag(fpRecuperada);
                    }
                } catch (Exception e) {
                    // Se falhar, segue o fluxo normal (fillFormaPag usa a do pedido se houver)
                }
            }
        }

        // All views are bound before the null check below, so setUserVisibleHint and onDestroyView
        // can rely on them even when the screen stays empty.
        tvNumero = (TextView) rootView.findViewById(R.id.tvNumero_pedido);
        tvData = (TextView) rootView.findViewById(R.id.tvData_pedido);
        tableRowERP1 = (TableRow) rootView.findViewById(R.id.tableRowERP1);
        tvNumeroERP = (TextView) rootView.findViewById(R.id.tvNumeroERP_pedido);
        tableRowERP2 = (TableRow) rootView.findViewById(R.id.tableRowERP2);
        tvDataEmissao = (TextView) rootView.findViewById(R.id.tvDataEmissao_pedido);
        spStatus = (Spinner) rootView.findViewById(R.id.spStatus_pedido);
        spTipo = (Spinner) rootView.findViewById(R.id.spTipo_pedido);
        etCodCliente = (EditText) rootView.findViewById(R.id.etCodCliente_pedido);
        etCliente = (EditText) rootView.findViewById(R.id.etCliente_pedido);
        ibSearchCliente = (ImageButton) rootView.findViewById(R.id.ibSearchCliente_pedido);
        spFormaPag = (Spinner) rootView.findViewById(R.id.spFormaPag_pedido);
        spPauta = (Spinner) rootView.findViewById(R.id.spPauta_pedido);
        tvQtdTotal = (TextView) rootView.findViewById(R.id.tvQtdTotalGeralPedido);
        tvTotalGeral = (TextView) rootView.findViewById(R.id.tvTotal_pedido_geral);
        etObservacao = (EditText) rootView.findViewById(R.id.etObservacao_pedido);
        btSalvar = (Button) rootView.findViewById(R.id.btSalvar_pedido);
        btHistorico = rootView.findViewById(R.id.btHistorico);
        tableRowPedidoMinimo = (TableRow) rootView.findViewById(R.id.tableRowPedidoMinimo);
        tableRowAcrescimo = (TableRow) rootView.findViewById(R.id.tableRowAcrescimo);
        tvValorPedidoMinimo = (TextView) rootView.findViewById(R.id.tvValorPedidoMinimo);
        tvAcrescimoPedido = (TextView) rootView.findViewById(R.id.tvAcrescimo_pedido);
        chkPermiteFlex = (CheckBox)rootView.findViewById(R.id.chkFlexPedido);
        etCodLiberacao = (EditText) rootView.findViewById(R.id.etCodLiberacao_pedido);
        tvCodLiberacao = (TextView) rootView.findViewById(R.id.tvCodLiberacao_pedido);

        // Sem pedido carregado a tela nao e preenchida.
        if (Global.pedido == null) {
            Log.w(TAG, "onCreateView sem Global.pedido; tela nao sera preenchida");
            return rootView;
        }

        // A sent order can no longer be edited: its inputs are disabled and the save and
        // minimum-order rows are removed.
        if(Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO ){
            spStatus.setEnabled(false);
            spTipo.setEnabled(false);
            etCodCliente.setEnabled(false);
            ibSearchCliente.setVisibility(View.GONE);
            spFormaPag.setEnabled(false);
            etObservacao.setEnabled(false);
            etCodLiberacao.setEnabled(false);
            btSalvar.setEnabled(false);
            btSalvar.setVisibility(View.GONE);
            tableRowPedidoMinimo.setVisibility(View.GONE);
        }

        //Verifica se existe clientes com CTR atrasado.
        if(Global.pedido.getStatus() < Pedido.STATUS_ENVIADO) {
            try {
                verificaCliente(Global.pedido.getCliente());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		if(Global.pedido != null){
			// The order's pauta is appended when it is missing from the list. Otherwise (no order
			// pauta, or one already listed) the client's pauta, if any, replaces the whole list
			// and becomes the order's pauta.
			if(Global.pedido.getPauta() != null && !listPautas.contains(Global.pedido.getPauta()))
                listPautas.add(Global.pedido.getPauta());
        else if(Global.pedido.getCliente()!= null){
				Pauta p = Global.pedido.getCliente().getPauta();
				if(p != null){
					listPautas.clear();
					listPautas.add(p);
					Global.pedido.setPauta(p);
				}
			}

			// If reading the config fails, diasBloqueioCredito keeps its previous value, 0 on
			// first use.
			SarConfigBD db = new SarConfigBD();
			try {
				SarConfig s = db.select(getActivity().getApplicationContext());
				diasBloqueioCredito = s.getDiasBloqueioCredito();
			} catch (Exception e) {
				Util.sendError(getActivity(), e);
			}

			// Referencia da activity usada pela thread para verificar se ainda pode atualizar a UI.
			final FragmentActivity act = getActivity();
			if (act == null) {
				return;
			}
			// Database reads run off the UI thread; every view update is posted back with
			// runOnUiThread and skipped if the activity is finishing or the fragment is detached.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if(Global.pedido != null && Global.pedido.getCliente() != null) {
							ContasReceberDB db = new ContasReceberDB();
							// valores[0] is the count of overdue titles (zero means none),
							// valores[1] the largest delay in days, valores[2] the overdue total.
							double valores[] = db.buscaResumoAtrasos(act.getApplicationContext(), Global.pedido.getCliente());
							boolean ctr = valores[0] > 0;
							if(ctr){
								diasClienteAtraso = (int)valores[1];
							}
							final boolean temCTR = ctr;
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Se a activity morreu no meio da thread, nao toca mais na UI
									if (act.isFinishing() || act.isDestroyed() || !isAdded()) return;
									//Se houver titulos em atraso no cliente
									if (temCTR && Global.pedido != null && Global.pedido.getStatus() < Pedido.STATUS_ENVIADO) {
										// The release-code field is shown once the delay reaches
										// the configured days, e.g. block at 10 days: 12 days
										// overdue shows it, 5 hides it. With the setting at 0 any
										// overdue title shows it.
										if (diasClienteAtraso >= diasBloqueioCredito) {
											tvCodLiberacao.setVisibility(View.VISIBLE);
											etCodLiberacao.setVisibility(View.VISIBLE);
										} else {
											tvCodLiberacao.setVisibility(View.GONE);
											etCodLiberacao.setVisibility(View.GONE);
										}
									} else {
										tvCodLiberacao.setVisibility(View.GONE);
										etCodLiberacao.setVisibility(View.GONE);
									}
								}
							});
						}

						FormaPagamentoDB fpDB = new FormaPagamentoDB();
						final List<FormaPagamento> forPagtos = fpDB.selectAll(act);

						final List pautas;
						// Pautas are loaded only when onStart left the list empty; null tells the
						// UI step to keep the current list.
						if (listPautas.size() == 0) {
							PautaDB pDB = new PautaDB();
							pautas = pDB.selectAll(act, Global.getEmpresa().getId());
						} else {
							pautas = null;
						}

						// When the order has no payment form, the client's default is picked from
						// the freshly loaded list by id, so the order holds the same instance
						// shown in the spinner.
						if (Global.pedido != null && Global.pedido.getCliente() != null && Global.pedido.getFormapag() == null) {
							FormaPagamento formaPag = Global.pedido.getCliente().getFormaPag();
							if (formaPag != null) {
								for (FormaPagamento fp : forPagtos) {
									if (fp.getId() == formaPag.getId()) {
										Global.pedido.setFormapag(fp);
										break;
									}
								}
							}
						}

						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (act.isFinishing() || act.isDestroyed() || !isAdded()) return;
								try {
									// Order matters: loadValues must install the new adapters
									// before fillFields selects positions in them, and the totals
									// use the payment form chosen above.
									listForPagtos = forPagtos;
									if(pautas != null){
										listPautas = pautas;
									}
									loadValues(false);
									fillFields();
									atualizarResumoPedido();
									//Se o pedido já foi transmitido, desabilita o spinner de forma de pagamento
									if(Global.pedido != null && Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO){
										spFormaPag.setEnabled(false);
									}
								} catch (Exception e) {
									Util.sendError(act, e);
								}
							}
						});
					} catch (Exception e) {
						Util.sendError(act, e);
					}
				}
			}).start();
		}
	}

	/**
	 * Reloads every pauta of the company and rebuilds the spinners with the "Nenhuma" entry;
	 * loadCliente uses it when the chosen client has no pauta of its own.
	 */
	private void buscaPauta() {
		final FragmentActivity act = getActivity();
		if (act == null) return;
		// A lista e atribuida na UI thread, somente se o fragment ainda estiver anexado.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PautaDB pDB = new PautaDB();
					final List pautas = pDB.selectAll(act, Global.getEmpresa().getId());
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (act.isFinishing() || act.isDestroyed() || !isAdded()) return;
							listPautas = pautas;
							loadValues(false);
							fillFields();
						}
					});
				} catch (Exception e) {
					Util.sendError(act, e);
				}
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listeners are attached here, after the initial spinner contents exist, so they react to
		// user changes rather than to the first layout.
		if(Global.pedido != null) {
			spStatus.setOnItemSelectedListener(this);
			spTipo.setOnItemSelectedListener(this);
			etCodCliente.setOnFocusChangeListener(this);
			ibSearchCliente.setOnClickListener(this);
			spFormaPag.setOnItemSelectedListener(this);
			spPauta.setOnItemSelectedListener(this);
			btSalvar.setOnClickListener(this);
			btHistorico.setOnClickListener(this);
			// Re-enables the search button that onClick disables while the client browser is open.
			ibSearchCliente.setEnabled(true);

			// Only true when returning to the fragment after onStart's background load has
			// finished; on the first resume the thread refreshes the screen itself.
			if (listForPagtos.size() > 0) {
				try {
					loadValues(false);
					fillFields();
					atualizarResumoPedido();
					//Se o pedido já foi transmitido, desabilita o spinner de forma de pagamento
					if (Global.pedido != null && Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO) {
						spFormaPag.setEnabled(false);
					}
				} catch (Exception e) {
					Util.sendError(getActivity(), e);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Clears the static references only if they still belong to this view, so a newer fragment
		// instance that already rebound them is left alone.
		if (rootView != null) {
			if (etCodCliente == rootView.findViewById(R.id.etCodCliente_pedido)) etCodCliente = null;
			if (ibSearchCliente == rootView.findViewById(R.id.ibSearchCliente_pedido)) ibSearchCliente = null;
		}
		super.onDestroyView();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Recomputes the totals when the page becomes visible, as the Itens and Total pages do.
		// The views do not exist before the first onCreateView.
		if (isVisibleToUser && Global.pedido != null && tvTotalGeral != null)
			atualizarResumoPedido();
	}

	/**
	 * Rebuilds all four spinner adapters, which resets their selections, so callers follow it with
	 * fillFields. semNenhuma true omits the "Nenhuma" pauta entry, as loadCliente does when the
	 * client has a fixed pauta.
	 */
	private void loadValues(boolean semNenhuma) {
		try {
			//Carregando combo Status
			ArrayAdapter<String> status_adapter = new ArrayAdapter<String>(rootView.getContext(),
					R.layout.spinner_model_generic, Arrays.asList(rootView.getResources().getStringArray(R.array.status_pedido)));
			status_adapter.setDropDownViewResource(R.layout.simple_list_item_generic);
			spStatus.setAdapter(status_adapter);

			//Carregando combo Tipo
			ArrayAdapter<String> tipo_adapter = new ArrayAdapter<String>(rootView.getContext(),
					R.layout.spinner_model_generic, Arrays.asList(rootView.getResources().getStringArray(R.array.tipo_pedido)));
			tipo_adapter.setDropDownViewResource(R.layout.simple_list_item_generic);
			spTipo.setAdapter(tipo_adapter);

			//Carregando combo Forma de Pagamentos
			if(listForPagtos.size() == 0){
				Toast.makeText(rootView.getContext(), R.string.pedido_sem_formas_pagamento, Toast.LENGTH_LONG).show();
			}
			List<String> forPagStr = new ArrayList<>();
			for(FormaPagamento f : listForPagtos){
				forPagStr.add(f.getDescricao());
			}
			ArrayAdapter<String> form_adapter = new ArrayAdapter<String>(rootView.getContext(),
					R.layout.spinner_model_generic, forPagStr);
			form_adapter.setDropDownViewResource(R.layout.simple_list_item_generic);
            // Bloqueia eventos onItemSelected por 500ms: o setAdapter pode disparar onItemSelected
            // e sobrescrever a forma de pagamento que estava no pedido.
            bloqFormaPagTimestamp = System.currentTimeMillis() + 500;
            isFormaPagBloq = true;
			spFormaPag.setAdapter(form_adapter);
            isFormaPagBloq = false;

			//Carregando combo Pautas
			List<String> lPautas = new ArrayList<>();
			for(Pauta p : listPautas){
				lPautas.add(p.getNumero() + " - " + p.getDescricao());
			}
			if(!semNenhuma) {
				// Appended last so its position equals listPautas.size(), the index fillFields and
				// onItemSelected treat as no pauta.
				lPautas.add("Nenhuma");
			}
			ArrayAdapter<String> pau_adapter = new ArrayAdapter<String>(rootView.getContext(),
					R.layout.spinner_model_generic, lPautas);
			pau_adapter.setDropDownViewResource(R.layout.simple_list_item_generic);
			spPauta.setAdapter(pau_adapter);
		} catch (Exception ex) {
			Util.sendError(getActivity(), ex);
		}
	}

	/**
	 * Copies the order into the views and derives the locks and totals; it also writes the
	 * surcharge back to the order for editable orders.
	 */
	private void fillFields() {
		try {
			Pedido p = Global.pedido;
			if(p == null){
                return;
            }

			//Inicializando os campos
			tvNumero.setText(String.valueOf(p.getNumero()));
			tvData.setText(Util.formatDate(p.getData()));
			if(p.getStatus() >= Pedido.STATUS_ENVIADO) {
				tvNumeroERP.setText(String.valueOf(p.getNumeroErp()));
			}
			else{
				tableRowERP1.setVisibility(View.GONE);
			}
			if(p.getStatus() == Pedido.STATUS_EMITIDO) {
				tvDataEmissao.setText(Util.formatDate(p.getDataEmissao()));
			}
			else{
				tableRowERP2.setVisibility(View.GONE);
			}
            Log.d("Status do pedido:", "Status pedido: " + p.getStatus());
			// The status value is used directly as the spinner position, so statuses must follow
			// the order of R.array.status_pedido.
			spStatus.setSelection(p.getStatus());


			//Carregando tipo
			switch(p.getTipo()){
			case Pedido.TIPO_VENDA: spTipo.setSelection(0);
			break;
			case Pedido.TIPO_BONIFICACAO: spTipo.setSelection(1);
			break;
			}

			//Carregando cliente
			etCliente.setEnabled(false);
			if(Global.pedido.getCliente() != null){
				etCliente.setText(p.getCliente().getRazao());
				codAntes = String.valueOf(p.getCliente().getIdErp());
			}
			else{
				etCliente.setText("");
				codAntes = "";
			}
			etCodCliente.setText(codAntes);

			//Carregando forma de pagamento
			fillFormaPag(p);

			//Carregando pauta
			if(Global.pedido.getPauta() != null){
				for(int i = 0; i < listPautas.size(); i++){
					if(listPautas.get(i).getId() == Global.pedido.getPauta().getId()){
						selecionaPauta(i);
						break;
					}
				}
			}else{
				selecionaPauta(listPautas.size());
			}

			// Verifica se o cliente selecionado possui pauta, caso ele possua, o campo pauta ficaría inativo
			if(p.getCliente() != null && p.getCliente().getPauta() != null){
				spPauta.setEnabled(false);
				spPauta.setFocusable(false);
			}else if(Global.pedido.getPedItens().size() > 0){ // Desabilita alteração caso o pedido tenha itens
				spPauta.setEnabled(false);
				spPauta.setFocusable(false);
				etCodCliente.setEnabled(false);
				ibSearchCliente.setEnabled(false);
			}
			else{
				spPauta.setEnabled(true);
				spPauta.setFocusable(true);
				etCodCliente.setEnabled(true);
				ibSearchCliente.setEnabled(true);
			}

			// Verifica se o cliente tem forma de pagamento fixa
			Integer formaFixa = 0;
			if(ativaFormaPag() && p.getCliente() != null){
				ClienteDB cDB = new ClienteDB();
				formaFixa = cDB.verificaFormaPag(getActivity(),p.getCliente().getId());
				if(formaFixa == null) formaFixa = 0;
			}

			// With the block-by-client parameter on and a fixed payment form for the client, the
			// payment form spinner is locked.
			if(ativaFormaPag() && p.getCliente() != null && formaFixa > 0){
				spFormaPag.setEnabled(false);
				spFormaPag.setFocusable(false);
			}
			else{
				spFormaPag.setEnabled(true);
				spFormaPag.setFocusable(true);
			}

			//Calculando o acrescimo conforme forma de pagamento
			double totalProduto = Global.pedido.getTotalProduto();
			double totalST = Global.pedido.getTotalIcmsST();
			double totalIpi = Global.pedido.getTotalIPI();
			double descontoV;
			// Editable orders use the discount computed from the items; later statuses use the
			// stored DescontoV.
			if(Global.pedido.getStatus() <= Pedido.STATUS_LIBERADO){
				descontoV = Global.pedido.getTotalDesconto();
			}
			else{ // Pego o valor da trigger caso seja pedido transmitido
				descontoV = Global.pedido.getDescontoV();
			}
			double vlPedido = totalProduto - descontoV + totalST;
            // IPI is added only when the configured item price does not already include it.
            if (!(new UpdatePedItemActivity().precoComIpi(getActivity()))){
                vlPedido += totalIpi;
            }
			//Se o pedido está transmitido, pega o acréscimo direto do banco
			double acrescimo;
			if(Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO) {
				acrescimo = Global.pedido.getVlAcrescimo();
			}
			else{
				double txAcrescimo = Global.pedido.getFormapag() != null ? Global.pedido.getFormapag().getTxAcrescimo() : 0.0;
				acrescimo = (txAcrescimo / 100) * vlPedido;
				// Stored on the order so the saved surcharge matches the one shown; sent orders
				// keep the value already recorded.
				Global.pedido.setVlAcrescimo(acrescimo);
			}
			tableRowAcrescimo.setVisibility(acrescimo > 0 ? View.VISIBLE : View.GONE);
			tvAcrescimoPedido.setText(Util.formataValorMonetario(acrescimo));
			vlPedido += acrescimo;

			//Inicializando os campos de total
			tvTotalGeral.setText(Util.formataValorMonetario(vlPedido));

			//Carregando observacao
			etObservacao.setText(p.getObservacao());

			//Permite Uso de Flex
			chkPermiteFlex.setChecked(p.isPermiteFlex());

			//Carregando código de liberação
			if(p.getCodLiberacao()>0)
				etCodLiberacao.setText(Integer.toString(p.getCodLiberacao()));

            //Há validação para exibir campo com o valor do pedido mínimo
			if(Global.getEmpresa().getRepresentante().getValorPedMinimo() <= 0 || Global.pedido.getStatus() == Pedido.STATUS_ENVIADO)
                tableRowPedidoMinimo.setVisibility(View.GONE);
			else
                tvValorPedidoMinimo.setText(Util.formataValorMonetario(
                        Global.getEmpresa().getRepresentante().getValorPedMinimo()));

		} catch (Exception ex) {
			Util.sendError(getActivity(), ex);
		}
	}

	/**
	 * Clamps the requested position to the last adapter entry, e.g. a one-pauta list built without
	 * "Nenhuma" turns position 1 into 0, and ignores the call while the adapter is empty.
	 */
	private void selecionaPauta(int position){
		SpinnerAdapter adapter = spPauta.getAdapter();
		// Evita IndexOutOfBounds quando a lista ainda estiver vazia.
		if (adapter == null || adapter.getCount() == 0 || position < 0) return;
		if (position >= adapter.getCount()) position = adapter.getCount() - 1;
		spPauta.setSelection(position);
	}

	/**
	 * When the order's payment form is not in the list, the spinner keeps its current position.
	 */
	private void fillFormaPag(Pedido p){
		if(p.getFormapag() != null){
			for(int i = 0; i < listForPagtos.size(); i++){
				if(listForPagtos.get(i).getId() == p.getFormapag().getId()){
					// Reativa o bloqueio antes do setSelection para que o evento gerado seja ignorado.
					bloqFormaPagTimestamp = System.currentTimeMillis() + 500;
					isFormaPagBloq = true;
					spFormaPag.setSelection(i);
					isFormaPagBloq = false;
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Without an order there is nothing to edit, so the host activity is closed.
		if(Global.pedido == null){
			FragmentActivity act = getActivity();
			if(act != null && !act.isFinishing()){
				act.finish(); // Se o pedido foi nulo, fecha a tela
			}
			return;
		}
		if(v == ibSearchCliente){
			ibSearchCliente.setEnabled(false); // impede um duplo clique
			BrowseClienteActivity.consulta = false;
			// Request code 0 is what onActivityResult checks to load the chosen client.
			startActivityForResult(new Intent(getActivity(), BrowseClienteActivity.class), 0);
            getActivity().overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
		}else if(v == btHistorico) {
			if(Global.pedido.getCliente() != null) {
				startActivity(HistoricoActivity.intent(getActivity(),Global.pedido.getCliente()));
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}else if(v == btSalvar){
			btSalvar.setEnabled(false);
			Global.pedido.setObservacao(etObservacao.getText().toString());
			// Applied before validation so validaCodigoLiberacao compares against the code just
			// typed.
			aplicaCodLiberacao(true);
			// validaCampos returns null when valid, "999" or "998" as sentinels handled below, or
			// a message to show.
			String errorMsg = validaCampos();
			// "999": the order total is below the chosen payment form's minimum. errorMsg is
			// replaced so the toast shows and the save stops; confirming the dialog switches to
			// the cash form, and the user must press save again.
			if(errorMsg == "999"){
				try{
                    final Double vMinimo = Global.pedido.getFormapag().getVlPedMin();
					FormaPagamentoDB db = new FormaPagamentoDB();
					FormaPagamento fp = db.selectAvista(getActivity());
					if(fp != null && fp.getId() > 0){ // selectAvista devolve um objeto vazio quando nao ha forma A VISTA
						errorMsg = "Atualizando Forma de Pagamento!";

						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle("Atualiza Forma de Pagamento");
						alert.setMessage("Limite Minimo da Forma de Pagto (" + vMinimo + "). Confirma Atualizar para 'A VISTA'?");
						alert.setNegativeButton("Cancelar", null);
						// The cash form is fetched again inside the listener and the screen
						// refilled so the new surcharge and total appear.
						alert.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									FormaPagamentoDB db = new FormaPagamentoDB();
									FormaPagamento fp = db.selectAvista(getActivity()) ;
									Global.pedido.setFormapag(fp);
									fillFields();
									spFormaPag.requestFocus();

								} catch (Exception e) {
									Util.sendError(getActivity(), e);
								}
							}
						});
						alert.show();
					}else{
						errorMsg = "Valor do Pedido abaixo do Permitido para Foma de Pagamento. Valor Minimo ("+vMinimo+")";
					}
				}catch(Exception e){
					Util.sendError(getActivity(), e);
				}
			}
			// "998": the client's own payment form applies to this total, so it replaces the
			// chosen one and the save stops with a toast for the user to confirm.
			if(errorMsg == "998"){
				try{
                    final int formaId = Global.pedido.getCliente().getFormaPag().getId();
					errorMsg = "Atualizando p/ Forma de Pagamento do Cliente!";
					FormaPagamentoDB db = new FormaPagamentoDB();
					FormaPagamento fp = db.selectId(getActivity(), formaId);
					if(fp != null){
						Global.pedido.setFormapag(fp);
						fillFields();
						spFormaPag.requestFocus();
					}
				}catch(Exception e){
					Util.sendError(getActivity(), e);
				}
			}
			if(errorMsg == null){
                // Referencia local ao pedido usada pelo salvamento
                final Pedido p = Global.pedido;
                try {
                    p.setObservacao(etObservacao.getText().toString());
                    // The current computed discount is stored as DescontoV, the value later
                    // screens read for sent orders.
                    p.setDescontoV(p.getTotalDesconto());
                } catch (Exception e) {
                    btSalvar.setEnabled(true);
                    Util.sendError(getActivity(), e);
                    return;
                }
                // Salvamento executado em segundo plano pela SalvarPedidoTask
                final FragmentActivity host = getActivity();
                if (host == null) {
                    btSalvar.setEnabled(true);
                    return;
                }
                // The button stays disabled while saving; onErro restores its text and state.
                btSalvar.setText(R.string.pedido_btn_gravando);
                SalvarPedidoTask.executar(host, p, new SalvarPedidoTask.Callback() {
                    @Override
                    public void onSucesso() {
                        // On success the activity closes, the tabs are released and the shared
                        // order is cleared, so later callbacks see no order.
                        if (!host.isFinishing()) host.finish();
                        if (host instanceof UpdatePedidoActivity) {
                            ((UpdatePedidoActivity) host).soltarAbas();
                        }
                        Global.pedido = null;
                    }

                    @Override
                    public void onErro(Exception e) {
                        btSalvar.setText(R.string.pedido_btn_gravar);
                        btSalvar.setEnabled(true);
                        Util.sendError(host, e);
                    }
                });
            } else {
				btSalvar.setEnabled(true);
				Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
				return;
			}
		}
	}

    /**
     * Checks run in order and the first failure wins, so a missing client, payment form or item is
     * reported before any value rule.
     */
    private String validaCampos(){
		if(Global.pedido.getCliente() == null)
			return "Selecione um cliente";
		if(Global.pedido.getFormapag() == null)
			return "Selecione uma forma de pagamento";
		if(Global.pedido.getPedItens().size() == 0)
			return "Adicione um produto";
        double vlMin = 0;
        try {
            // Valor pedido minimo. Apenas é validado se o pedido estiver digitando
            // Pedidos lançados e transmitidos não são validados pelo valor mínimo.
            vlMin = Global.getEmpresa().getRepresentante().getValorPedMinimo();
            // Only editable orders (STATUS_LIBERADO) are held to the representative's minimum,
            // compared against the product total before discount.
            if (Global.pedido.getTotalProduto() < vlMin && Global.pedido.getStatus() == Pedido.STATUS_LIBERADO){
                return "Valor do pedido abaixo do permitido";
            }
        } catch (WarningException e){
            // A WarningException is reported and the minimum check is skipped.
            Util.sendError(getActivity(), e);
        }
        // Não permite lançar Flex negativo quando não há saldo disponível
        double saldoFlex = 0;
        try {
            saldoFlex = Global.getEmpresa().getRepresentante().getSaldoFlex();
        }catch (WarningException e){
            Util.sendError(getActivity(), e);
        }
        // Negative flex is refused only when the balance cannot cover it, e.g. flex -50 with
        // balance 30 leaves -20 and fails, with balance 60 it passes.
        if (Global.pedido.getStatus() == Pedido.STATUS_LIBERADO
                && Global.pedido.isPermiteFlex()
                && Global.pedido.getVlFlex() < 0
                && Global.pedido.getVlFlex()+saldoFlex < 0){
            return getString(R.string.pedido_sem_saldo_flex, String.valueOf(saldoFlex));
        }
        // Código de Liberação ERP
        if(!validaCodigoLiberacao()){
            return getString(R.string.pedido_cod_liberacao_invalido);
        }

        // Desconto do pedido não pode ser maior que a comissão do representante
        if(Global.pedido.isBloqComissaoVendedor()){
            return getString(R.string.pedido_desconto_maior_comissao);
        }
        // Valida Pedido Mínimo
        String validacaoImpostos = Global.pedido.getValidaPedidoMinimo(getActivity().getApplicationContext());
        if(validacaoImpostos != null)
            return validacaoImpostos;

		// With the credit parameter on, an editable order above the client's limit fails unless
		// its payment form releases credit (selectLiberaCredito returns 1).
		if(ativaLimiteCredito()){
			ClienteDB cDB = new ClienteDB();
			double lmClientes = cDB.ClienteLimite(getActivity(),Global.pedido.getCliente().getId());

			if (Global.pedido.getStatus() == Pedido.STATUS_LIBERADO && Global.pedido.getTotalProduto() > lmClientes
					&& new FormaPagamentoDB().selectLiberaCredito(getActivity(),Global.pedido.getFormapag().getId()) != 1) {
				return getString(R.string.pedido_limite_credito_menor, String.valueOf(lmClientes));
			}
		}

        double vlMinimoFormaPago = 0;

        // Yields "999" when the form has a minimum and the products fall short, e.g. minimum 500
        // with products of 400.
        vlMinimoFormaPago = Global.pedido.getFormapag().getVlPedMin();
        if (vlMinimoFormaPago > 0 && Global.pedido.getTotalProduto() < vlMinimoFormaPago) {
            return "999";
        }

        // Yields "998" when the parameter is on, the client has a different own form, and the
        // products reach that form's minimum, e.g. its minimum 300 and products 350.
        int formaCliente =0;
		if(Global.pedido.getCliente().getFormaPag() != null){
			formaCliente = Global.pedido.getCliente().getFormaPag().getId();
		}

		int formaEscolhida = Global.pedido.getFormapag().getId();
		if(ativaFormaPag() && formaCliente > 0 && formaCliente != formaEscolhida) {
			FormaPagamentoDB db = new FormaPagamentoDB();
			double vlForma = db.selectVlMin(getActivity(),formaCliente);
			if(vlForma > 0 && Global.pedido.getTotalProduto() >= vlForma){
				return "998";
			}
		}

		return null; // Ok
    }

    // verifica se ativa o parâmetro bloquear por forma de pagamento
	private boolean ativaFormaPag(){
		SarConfigBD db = new SarConfigBD();
		SarConfig s = null;
		try {
			s = db.select(getActivity().getApplicationContext());
		} catch (Exception e) {
			Util.sendError(getActivity(), e);
		}
		if(s != null){
			return s.isBloqFormapagCliente();
		}
		return false;
	}

	// verifica se ativa o parâmetro bloquear o limite de crédito
    private boolean ativaLimiteCredito(){
		SarConfigBD db = new SarConfigBD();
		SarConfig s = null;
		try {
			s = db.select(getActivity().getApplicationContext());
		} catch (Exception e) {
			Util.sendError(getActivity(), e);
		}
        if(s != null){
            return s.isBloqLimiteCredito();
        }
        return false;
	}

    // Verifica se o preço inclui Ipi
    private boolean precoComIpi(){
        UpdatePedItemActivity pedItem = new UpdatePedItemActivity();
        return pedItem.precoComIpi(getActivity());
    }

	/**
	 * Copies the typed release code into the order. Empty or non-numeric text leaves the order's
	 * code unchanged; the error toast appears only when exibirErro is true.
	 */
	private void aplicaCodLiberacao(boolean exibirErro){
		String texto = etCodLiberacao.getText().toString().trim();
		if (texto.isEmpty())
			return;
		try{
			int codigo = Integer.parseInt(texto);
			Global.pedido.setCodLiberacao(codigo);
		}catch(NumberFormatException e){
			Log.w(TAG, "codigo de liberacao invalido: " + texto);
			if (exibirErro && getActivity() != null) {
				Toast.makeText(getActivity(), R.string.erro_cod_liberacao_invalido, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Keeps the typed observation and release code on the order when the page is left, without
	 * showing a toast.
	 */
	@Override
	public void onPause() {
	    if(Global.pedido != null){
	        Global.pedido.setObservacao(etObservacao.getText().toString());
            aplicaCodLiberacao(false);
        }
	    super.onPause();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			try {
				// The client browser returns the chosen client as the serializable extra "RETURN".
				Cliente c = (Cliente) data.getSerializableExtra("RETURN");
				if(c != null){
					loadCliente(c);
				}
			} catch (Exception e) {
				Util.sendError(getActivity(), e);
			}
		}
	}

	/**
	 * Writes the user's choice from whichever spinner fired into the order; events with a null
	 * view or parent are ignored.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(view != null && parent != null){
			if(spStatus != null && parent == spStatus){
				// Bloquear alteração do Status para transmitido < - > Cancelado
				if(Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO && Global.pedido.getStatus() != position){
					Toast.makeText(getActivity(), R.string.pedido_nao_alterar_situacao_enviado,
							Toast.LENGTH_LONG).show();
					spStatus.setSelection(Global.pedido.getStatus(), true);
				} else if(Global.pedido.getStatus() <= Pedido.STATUS_LIBERADO && position >= 2){
                    // Situação só pode ser alterada na máquina
                    Toast.makeText(getActivity(), R.string.pedido_situacoes_aceitas,
					Toast.LENGTH_LONG).show();
					spStatus.setSelection(Global.pedido.getStatus(), true);
				} else{
					Global.pedido.setStatus(position);
				}
			} else if(spTipo != null && parent == spTipo){
				switch(position){
				case 0: Global.pedido.setTipo(Pedido.TIPO_VENDA);
				break;
				case 1: Global.pedido.setTipo(Pedido.TIPO_BONIFICACAO);
				break;
				default:Util.sendError(getActivity(), new Exception(getString(R.string.pedido_tipo_invalido)));
					break;
				}
			} else if(spFormaPag != null && parent == spFormaPag){
				// Ignora eventos gerados durante o bloqueio, exceto se o pedido ainda nao tem forma de pagamento
                if ((isFormaPagBloq || System.currentTimeMillis() <= bloqFormaPagTimestamp)
                        && Global.pedido.getFormapag() != null) {
                    return;
                }
                // The adapter was built from listForPagtos in the same order, so the position
                // indexes it directly.
                Global.pedido.setFormapag(listForPagtos.get(position));
				try {
					atualizarResumoPedido();
				} catch (Exception e) {
					Util.sendError(getActivity(), e);
				}

			} else if(spPauta != null && parent == spPauta){
                if(listPautas.size() == position){ // Ultima posicao corresponde a "Nenhuma"
					Global.pedido.setPauta(null);
				} else{
					Global.pedido.setPauta(listPautas.get(position));
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }

	/**
	 * When the client code field loses focus on an editable order, the order's client follows the
	 * typed code.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
        if(Global.pedido == null || Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO){
			return;
		}
		try {
	        if(Global.pedido != null) {
	            if (v == etCodCliente && !hasFocus) {
					Cliente c = Global.pedido.getCliente();
					String codStr = etCodCliente.getText().toString();
					// An empty field removes the client from the order.
					if(codStr.equals("")){
						c = null;
					} else{
						if(codStr.equals(codAntes)) return;
						String where = "A.id_empresa = " + Global.getEmpresa().getId();
						// Codigo convertido em numero para nao concatenar texto livre na consulta
						where += " AND A.id_erp = " + Long.parseLong(codStr.trim());
						ClienteDB db = new ClienteDB();
						// No match yields null, and loadCliente then clears the code field.
						c = db.select(getActivity().getApplicationContext(), where);
					}
					loadCliente(c);
				}
	        }
		} catch (Exception ex) {
			Util.sendError(getActivity(), ex);
		}
	}

	/**
	 * Sets the client and derives payment form and pauta from it. The client's own form wins;
	 * otherwise the last form used is taken only if active, else the previous form stays. A client
	 * pauta becomes the only entry without "Nenhuma"; otherwise buscaPauta reloads the list
	 * asynchronously and refills the screen when done.
	 */
	private void loadCliente(Cliente c) throws Exception {
		Global.pedido.setCliente(c);
		if(c == null){
			etCodCliente.setText("");
			return;
		}
		//Verifique se existe clientes com CTR atrasado
		verificaCliente(c);

		FormaPagamento fp = c.getFormaPag();
		Pauta p = c.getPauta();

		if(fp == null){
			FormaPagamentoDB db = new FormaPagamentoDB();
			fp = db.selectUltimoUsado(getActivity(),c.getId());
			if(fp != null) {
                Log.d("Ativo: ", "Ativo: " + fp.isAtivo()); // Debug
                if (fp.isAtivo()) {
                    Global.pedido.setFormapag(fp);
                }
            }
		}else{
			Global.pedido.setFormapag(fp);
		}

		if(p != null){
			listPautas.clear();
			listPautas.add(p);
			Global.pedido.setPauta(p);
			loadValues(true);
		}else{
			//Carrega primeiro a lista de Pautas antes de syncronizar
			buscaPauta();
		}
		fillFields();
		spFormaPag.requestFocus();
	}

    /**
     * Warns about overdue titles and the client's observation in a dialog, and updates the
     * release-code field visibility. Nothing happens while the pager shows the items page.
     */
    public void verificaCliente(final Cliente cli){
		// Referencia da activity usada pela thread para verificar se ainda pode atualizar a UI.
		final FragmentActivity act = getActivity();
		if (act == null || act.isFinishing() || cli == null) return;
		ViewPager cur_pager = (ViewPager) act.findViewById(R.id.updPedido_pager);
		if(cur_pager.getCurrentItem() == 1){//Se estiver nos itens não mostra a msg de CTRs em atraso
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					ContasReceberDB db = new ContasReceberDB();
					final double valores[] = db.buscaResumoAtrasos(act.getApplicationContext(), cli);
					// These fields are written here and read by validaCodigoLiberacao during save. A
					// save before this thread ends uses the previous values.
					clienteAtraso = valores[0] > 0;
					final StringBuilder message = new StringBuilder();
					if (clienteAtraso) {
						message.append(act.getString(R.string.pedido_cliente_titulos_atraso, (int) valores[0]));
						message.append("\nMaior atraso: " + (int)valores[1] + " dias");
						message.append("\nTotal em atraso: " + Util.formataValorMonetario(valores[2]));
					}
                    SarConfigBD db1 = new SarConfigBD();
                    SarConfig s = null;
                    try {
                        s = db1.select(act.getApplicationContext());
						// If the config cannot be read, diasBloqueioCredito keeps its previous
						// value.
						diasBloqueioCredito = s.getDiasBloqueioCredito();
                    } catch (Exception e) {
                        Util.sendError(act, e);
                    }
					if(clienteAtraso){
						diasClienteAtraso = (int) valores[1];
					}
					final boolean temCTR = clienteAtraso;
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (act.isFinishing() || act.isDestroyed() || !isAdded()) return;
							if(temCTR && Global.pedido != null && Global.pedido.getStatus() < Pedido.STATUS_ENVIADO){
								if(diasClienteAtraso >= diasBloqueioCredito) {
									tvCodLiberacao.setVisibility(View.VISIBLE);
									etCodLiberacao.setVisibility(View.VISIBLE);
								}
								else{
									tvCodLiberacao.setVisibility(View.GONE);
									etCodLiberacao.setVisibility(View.GONE);
								}
							}
							else{
								tvCodLiberacao.setVisibility(View.GONE);
								etCodLiberacao.setVisibility(View.GONE);
							}
						}
					});


					// The client's observation is appended after the overdue lines, separated by a
					// newline when both exist.
					if(!cli.getObservacao().trim().isEmpty()){
						if(!message.toString().isEmpty())
							message.append("\n");
						message.append(cli.getObservacao());
					}
					if(!message.toString().trim().isEmpty()){
						act.runOnUiThread(new Runnable() {
							public void run() {
								if (act.isFinishing() || act.isDestroyed() || !isAdded()) return;
								AlertDialog.Builder builder = new AlertDialog.Builder(act);
								builder.setMessage(message.toString());
								// With overdue titles the dialog offers "Verificar", which opens
								// BrowseCTRActivity with this client.
								if (temCTR) {
									builder.setPositiveButton("Fechar", null);
									builder.setNegativeButton("Verificar", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent in = new Intent(act, BrowseCTRActivity.class);
											in.putExtra("CLIENTE", cli);
											startActivity(in);
											act.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
										}
									});
								} else {
									builder.setNeutralButton("Fechar", null);
								}
								builder.show();
							}
						});
					}
				}catch (Exception e){
					Util.sendError(act, e);
				}
			}
		}).start();
	}

	/**
	 * Returns true unless the order is editable, the block setting is above 0 and the client is
	 * overdue for at least that many days. Then the code must be nonzero and equal the expected
	 * one: 1 × order number × client idErp × total rounded to 2 decimals, truncated, last 6 digits
	 * plus "01". E.g. 12 × 345 × 1000.50 = 4142070 gives 14207001.
	 */
	private boolean validaCodigoLiberacao(){
		SarConfigBD db = new SarConfigBD();
		DecimalFormat df6 = new DecimalFormat("00000000");
		DecimalFormat df30 = new DecimalFormat("000000000000000000000000000000");
		DecimalFormat df2 = new DecimalFormat("00");
		double descontoV;
		double totalProduto;
		double resultado;

		// Editable orders recompute totals first so the discount reflects the current items.
		if(Global.pedido.getStatus() < Pedido.STATUS_ENVIADO){
			Global.pedido.calcTotal(getActivity());
			descontoV = Global.pedido.getTotalDesconto();
		}
		else{ // Pego o valor da trigger caso seja pedido transmitido
			descontoV = Global.pedido.getDescontoV();
		}
		totalProduto = Global.pedido.getTotalProduto();
		double totalST = Global.pedido.getTotalIcmsST();
		totalProduto = totalProduto - descontoV + totalST;

		Integer codLib = Global.pedido.getCodLiberacao();
		Integer codigo = 0;

        if(!(precoComIpi())){
            double vTotalIpi = Global.pedido.getTotalIPI();
            totalProduto = totalProduto + vTotalIpi;
        }
        // Código de Liberação será validado quando:
        // O pedido for digitando e:
        if (Global.pedido.getStatus() == Pedido.STATUS_LIBERADO) { // Se for pedido digitando
			if(diasBloqueioCredito > 0 && clienteAtraso && diasClienteAtraso >= diasBloqueioCredito){ // Se o parâmetro estiver ativado
				if(codLib != 0){
					String flag = df2.format(1); // Formata 01 (será usado como verificador)

					DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getCurrencyInstance();
					decimalFormat.applyPattern("##0.00");
					// The currency format may use a decimal comma, so it is swapped for a dot
					// before parsing; the pattern has no grouping separators.
					totalProduto = Double.parseDouble(decimalFormat.format(totalProduto).replace(",", "."));

					resultado = Integer.parseInt(flag) * Global.pedido.getNumero() * Global.pedido.getCliente().getIdErp() * totalProduto;

					// Zero-padding to 30 digits guarantees at least 6 digits to take, e.g. 4142070
					// keeps "142070".
					codigo = Integer.parseInt(df30.format(Long.valueOf((long)resultado)).substring(df30.format(Long.valueOf((long)resultado)).length() - 6, df30.format(Long.valueOf((long)resultado)).length()) + "" + flag);
					Log.d("Conferencia", codigo+"");

					return codigo.equals(codLib);
				}
				return false;
			}
        }
        return true;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Salva o ID da forma de pagamento atual para recuperar apos a recriacao do fragment
        if (Global.pedido != null && Global.pedido.getFormapag() != null) {
            // Restored in onCreateView so a recreated fragment keeps the chosen payment form.
            outState.putInt("selectedFormaPagId", Global.pedido.getFormapag().getId());
        }
    }

    /**
     * Refreshes quantity, surcharge and total views with the same formula as fillFields; runs
     * after payment form changes, on resume and when the page becomes visible.
     */
    private void atualizarResumoPedido(){
        tvQtdTotal.setText(String.valueOf(Global.pedido.getQtdTotalProduto()));
		//Inicializando os campos de total
        double totalProduto = Global.pedido.getTotalProduto();
		double totalST = Global.pedido.getTotalIcmsST();
		double totalIpi = Global.pedido.getTotalIPI();
		double descontoV;
		if(Global.pedido.getStatus() < Pedido.STATUS_ENVIADO){
			Global.pedido.calcTotal(getActivity());
			descontoV = Global.pedido.getTotalDesconto();
		}
		else{
		    descontoV = Global.pedido.getDescontoV();
		}
		double vlPedido = totalProduto - descontoV + totalST;


        if(!(new UpdatePedItemActivity().precoComIpi(getActivity()))){
			vlPedido += totalIpi;
		}

		//Se o pedido está transmitido, pega o acréscimo direto do banco
		double acrescimo;
		if(Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO) {
			acrescimo = Global.pedido.getVlAcrescimo();
		}
		else{
			double txAcrescimo = Global.pedido.getFormapag() != null ? Global.pedido.getFormapag().getTxAcrescimo() : 0.0;
			acrescimo = (txAcrescimo / 100) * vlPedido;
			Global.pedido.setVlAcrescimo(acrescimo);
		}
		tableRowAcrescimo.setVisibility(acrescimo > 0 ? View.VISIBLE : View.GONE);
		tvAcrescimoPedido.setText(Util.formataValorMonetario(acrescimo));
		vlPedido += acrescimo;

        //Inicializando os campos de total
        tvTotalGeral.setText(Util.formataValorMonetario(vlPedido));
    }
}

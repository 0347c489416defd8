/*
 * Shows a form to create a new customer or view an existing one, loads the payment-method and
 * pauta choices, and saves the record locally after validation. onCreate binds the widgets and
 * takes the Cliente from the "CLIENTE" extra, or builds a new one with defaults; a record with a
 * nonzero ERP id is shown read-only. onStart registers listeners and loads both lists on a
 * background thread, then on the UI thread fills the spinners (loadValues) before the widgets
 * (fillFields). assignFields copies the widgets back into the shared cliente before every click
 * and on pause, so validation, saving and the screens opened from here see the current input.
 */
package br.com.zenronor.sarandroid.cliente;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.GlobalActivity;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.database.FormaPagamentoDB;
import br.com.zenronor.sarandroid.database.PautaDB;
import br.com.zenronor.sarandroid.municipio.BrowseMunicipio;
import br.com.zenronor.sarandroid.pedido.BrowseHistorico;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.FormaPagamento;
import br.com.zenronor.sarandroid.vo.Municipio;
import br.com.zenronor.sarandroid.vo.Pauta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The activity is the only listener for clicks, radio and checkbox changes, focus on the CEP field
 * and spinner selections; onStart attaches it to each of these widgets.
 */
public class UpdateCliente extends GlobalActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {

	/**
	 * Request code passed to startActivityForResult for the municipality browser and matched again
	 * in onActivityResult.
	 */
	private static final int REQUEST_MUNICIPIO = 0;

	LinearLayout layoutCliente;
	TextView tvIdERP;
	EditText etRazao, etFantasia,
	etCnpj, etSufCnpj, etCpf, etSufCpf, etInscricao,
	etEndereco, etNumEndereco, etCep, etBairro, etMunicipio, etDdd, etTelefone, etEmail,
	etObservacao;
	RadioGroup rgTipoPessoa;
	RadioButton rbFisica, rbJuridica;
	CheckBox cbInscricaoIsento, cbAtivo, cbConsFinal;
	ImageButton ibSearchMunicipio;
	Button btSalvar, btHisto, btCTR;
	Cliente cliente;
	AlertDialog.Builder alertInativo;
	LinearLayout layoutCpf, layoutCnpj;
	/**
	 * Holds whatever was typed in the inscription field before the ISENTO box was checked, so
	 * unchecking can put it back.
	 */
	private String inscricaoTemp;
	Spinner spFormaPagto, spPauta, spIndicadorIE;
	/**
	 * Both lists stay null until the background load finishes; index 0 is a null entry shown as
	 * "Nenhuma", so a spinner position is also the list index.
	 */
	List<FormaPagamento> listForPagtos;
	List<Pauta> listaPautas; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout inflation and widget lookup run only when the activity is not already finishing;
		// otherwise every widget field stays null.
		if(!this.isFinishing()){
			setContentView(R.layout.activity_update_cliente);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			layoutCliente = (LinearLayout) findViewById(R.id.layout_cliente);
			tvIdERP = (TextView) findViewById(R.id.tvId_cliente);
			etRazao = (EditText) findViewById(R.id.etRazao_cliente);
			etFantasia = (EditText) findViewById(R.id.etFantasia_cliente);
			rgTipoPessoa = (RadioGroup) findViewById(R.id.rgTipoPessoa_cliente);
			rbFisica = (RadioButton) findViewById(R.id.rbFisica_cliente);
			rbJuridica = (RadioButton) findViewById(R.id.rbJuridica_cliente);
			layoutCnpj = (LinearLayout) findViewById(R.id.layoutCNPJ_cliente);
			etCnpj = (EditText) findViewById(R.id.etCNPJ_cliente);
			etSufCnpj = (EditText) findViewById(R.id.etSufCNPJ_cliente);
			layoutCpf = (LinearLayout) findViewById(R.id.layoutCPF_cliente);
			etCpf = (EditText) findViewById(R.id.etCPF_cliente);
			etSufCpf = (EditText) findViewById(R.id.etSufCPF_cliente);
			etInscricao = (EditText) findViewById(R.id.etInscricao_cliente);
			cbInscricaoIsento = (CheckBox) findViewById(R.id.cbInscricaoIsento_cliente);
			spIndicadorIE = (Spinner) findViewById(R.id.spIndicadorIe_cliente);
			cbAtivo = (CheckBox) findViewById(R.id.cbAtivo_cliente);
			cbConsFinal = (CheckBox) findViewById(R.id.cbConsFinal_cliente);
			etEndereco = (EditText) findViewById(R.id.etEndereco_cliente);
			etNumEndereco = (EditText) findViewById(R.id.etNumEndereco_cliente);
			etCep = (EditText) findViewById(R.id.etCEP_cliente);
			etBairro = (EditText) findViewById(R.id.etBairro_cliente);
			etMunicipio = (EditText) findViewById(R.id.etMunicipio_cliente);
			ibSearchMunicipio = (ImageButton) findViewById(R.id.ibSearchMunicipio_cliente);
			etDdd = (EditText) findViewById(R.id.etDdd_cliente);
			etTelefone = (EditText) findViewById(R.id.etTelefone_cliente);
			etEmail = (EditText) findViewById(R.id.etEMail_cliente);
			spFormaPagto = (Spinner) findViewById(R.id.spFormaPag_cliente);
			spPauta = (Spinner) findViewById(R.id.spPauta_cliente);
			etObservacao = (EditText) findViewById(R.id.etObservacao_cliente);
			btSalvar = (Button) findViewById(R.id.btSalvar_cliente);
			btCTR = (Button) findViewById(R.id.btConsultaCTR_cliente);
			btHisto = (Button) findViewById(R.id.btHisto_pedidos);

			// Kept hidden until fillFields makes it visible, so the form is never shown before its
			// spinners and values are filled.
			layoutCliente.setVisibility(View.INVISIBLE);
			// The municipality text cannot be typed; it is set only from the BrowseMunicipio
			// result, the CEP lookup or fillFields.
			etMunicipio.setEnabled(false);
			etMunicipio.setFocusable(false);

			try{
				// If reading the extra throws, the error is reported and cliente stays null, so
				// the screen falls through to creating a new record.
				cliente = (Cliente) getIntent().getSerializableExtra("CLIENTE");

			}catch(Exception e){ Util.sendError(this, e); }
			// Defaults for a new customer: pessoa 1 takes the CNPJ branch everywhere, and
			// indicadorIe 1 maps to spinner position 0. History and CTR are hidden because there
			// is no ERP record yet.
			if(cliente == null){
				cliente = new Cliente();
				cliente.setPessoa(1);
				cliente.setAtivo(true);
				cliente.setDataCadastro(new Date());
				cliente.setIndicadorIe(1);
				cliente.setMd5("");
				btCTR.setVisibility(View.GONE);
				btHisto.setVisibility(View.GONE);
			}else{
				// An ERP id of 0 marks a record that exists only locally: it stays editable, but
				// history and CTR are hidden.
				if(cliente.getIdErp() == 0){
					btCTR.setVisibility(View.GONE);
					btHisto.setVisibility(View.GONE);
				}else{
					// Cliente already synchronized with the ERP: read-only
					btSalvar.setVisibility(View.GONE);
					etRazao.setEnabled(false);
					etFantasia.setEnabled(false);
					rbFisica.setEnabled(false);
					rbJuridica.setEnabled(false);
					etCnpj.setEnabled(false);
					etSufCnpj.setEnabled(false);
					etCpf.setEnabled(false);
					etSufCpf.setEnabled(false);
					etInscricao.setEnabled(false);
					cbInscricaoIsento.setEnabled(false);
					spIndicadorIE.setEnabled(false);
					cbAtivo.setEnabled(false);
					cbConsFinal.setEnabled(false);
					etEndereco.setEnabled(false);
					etNumEndereco.setEnabled(false);
					etCep.setEnabled(false);
					etBairro.setEnabled(false);
					etMunicipio.setEnabled(false);
					ibSearchMunicipio.setEnabled(false);
					ibSearchMunicipio.setVisibility(View.GONE);
					etDdd.setEnabled(false);
					etTelefone.setEnabled(false);
					etEmail.setEnabled(false);
					spFormaPagto.setEnabled(false);
					etObservacao.setEnabled(false);
					spPauta.setEnabled(false);
				}
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		etCep.setOnFocusChangeListener(this);
		ibSearchMunicipio.setOnClickListener(this);
		btSalvar.setOnClickListener(this);
		btCTR.setOnClickListener(this);
		btHisto.setOnClickListener(this);
		rbFisica.setOnCheckedChangeListener(this);
		rbJuridica.setOnCheckedChangeListener(this);
		cbInscricaoIsento.setOnCheckedChangeListener(this);
		spFormaPagto.setOnItemSelectedListener(this);
		spPauta.setOnItemSelectedListener(this);
		// The database reads run off the main thread, and the results are handed to the UI thread
		// because widgets may only be touched there. onStart runs again on every return to this
		// screen, so the lists and fields are reloaded each time.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try{
					FormaPagamentoDB fpdb = new FormaPagamentoDB();
					PautaDB pdb = new PautaDB();
					final List<FormaPagamento> formas = new ArrayList<FormaPagamento>();
					// The leading null becomes the "Nenhuma" item and keeps each spinner position
					// equal to its list index.
					formas.add(null);
					formas.addAll(fpdb.selectAll(getApplicationContext()));
					final List<Pauta> pautas = new ArrayList<Pauta>();
					pautas.add(null);
					// Only the pautas of the company currently held in Global are offered.
					pautas.addAll(pdb.selectAll(getApplicationContext(), Global.getEmpresa().getId()));
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							listForPagtos = formas;
							listaPautas = pautas;
							// loadValues must run first, because fillFields selects positions in
							// the adapters it installs.
							loadValues();
							fillFields();
						}
					});
				}catch(Exception e){ Util.sendError(UpdateCliente.this, e); }
			}
		});
		thread.start();
	}

	/**
	 * Builds the spinner labels in the same order as the lists, so position x of a spinner maps to
	 * list.get(x). A pauta is labelled "numero - descricao". The indicator spinner takes its items
	 * from a resource array, and assignFields reads the code from the first character of each
	 * item.
	 */
	private void loadValues(){
		try{
			List<String> formaPagLista = new ArrayList<String>();
			for(FormaPagamento forPag : listForPagtos){
				if(forPag == null){
					formaPagLista.add("Nenhuma");
				}else{
					formaPagLista.add(forPag.getDescricao());
				}
			}
			List<String> pautaLista = new ArrayList<String>();
			for(Pauta pauta : listaPautas){
				if(pauta == null){
					pautaLista.add("Nenhuma");
				}else{
					pautaLista.add(pauta.getNumero() + " - " + pauta.getDescricao());
				}
			}
			ArrayAdapter<String> aaPauta = new ArrayAdapter<String>(
					getApplicationContext(), R.layout.spinner_model_generic, pautaLista);
			aaPauta.setDropDownViewResource(R.layout.simple_list_item_generic);
			spPauta.setAdapter(aaPauta);
			ArrayAdapter<String> aa = new ArrayAdapter<String>(
					getApplicationContext(), R.layout.spinner_model_generic, formaPagLista);
			aa.setDropDownViewResource(R.layout.simple_list_item_generic);
			spFormaPagto.setAdapter(aa);
			aa = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_model_generic,
			  Arrays.asList(getResources().getStringArray(R.array.indicadorIe)));
			aa.setDropDownViewResource(R.layout.simple_list_item_generic);
			spIndicadorIE.setAdapter(aa);
		}catch(Exception e){ Util.sendError(this, e); }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Skipped until the lists are loaded, because assignFields indexes listForPagtos and
		// listaPautas by spinner position.
		if(cliente != null && listForPagtos != null)
			assignFields();
	}

	/**
	 * Pushes cliente into the widgets. Any pessoa value other than 2 is shown as Juridica.
	 */
	private void fillFields(){
		tvIdERP.setText(String.valueOf(cliente.getIdErp()));
		etFantasia.setText(cliente.getFantasia());
		etRazao.setText(cliente.getRazao());
		if(cliente.getPessoa() == 2){//Pessoa Fisica
			rgTipoPessoa.check(rbFisica.getId());
		}else{//Pessoa Juridica
			rgTipoPessoa.check(rbJuridica.getId());
		}
		fillFisJur();
		etInscricao.setText(cliente.getInscricao());
		// Checking the box here fires onCheckedChanged, because the listener is already registered
		// in onStart. Since the field already reads ISENTO, inscricaoTemp becomes "" and the field
		// is disabled.
		if(cliente != null && cliente.getInscricao() != null
				&& cliente.getInscricao().equals("ISENTO")){
			cbInscricaoIsento.setChecked(true);
		}
		// Indicator codes 1, 2 and 9 map to spinner positions 0, 1 and 2. Any other code leaves
		// the spinner at its current selection.
		switch(cliente.getIndicadorIe()){
		case 1:
			spIndicadorIE.setSelection(0);
			break;
		case 2:
			spIndicadorIE.setSelection(1);
			break;
		case 9:
			spIndicadorIE.setSelection(2);
			break;
		}
		cbAtivo.setChecked(cliente.isAtivo());
		cbConsFinal.setChecked(cliente.isConsFinal());
		etEndereco.setText(cliente.getEndereco());
		etNumEndereco.setText(cliente.getNumEndereco());
		etBairro.setText(cliente.getBairro());
		Municipio municipio = cliente.getMunicipio();
		if(municipio != null){
			etMunicipio.setText(municipio.getNome() + " - " + municipio.getUf());
		}
		etCep.setText(cliente.getCep());
		etDdd.setText(cliente.getDdd());
		etTelefone.setText(cliente.getTelefone());
		etEmail.setText(cliente.getEmail());
		fillFormaPag(cliente);
		fillPauta(cliente);
		etObservacao.setText(cliente.getObservacao());
		layoutCliente.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows only the layout that matches cliente's pessoa and writes cliente's stored number and
	 * suffix into that layout's fields.
	 */
	private void fillFisJur(){
		if(cliente.getPessoa() == 2){//Fisica
			layoutCnpj.setVisibility(View.GONE);
			layoutCpf.setVisibility(View.VISIBLE);
			etCpf.setText(cliente.getCgcpf());
			etSufCpf.setText(cliente.getSufCgcpf());
		}else{//Juridica
			layoutCpf.setVisibility(View.GONE);
			layoutCnpj.setVisibility(View.VISIBLE);
			etCnpj.setText(cliente.getCgcpf());
			etSufCnpj.setText(cliente.getSufCgcpf());
		}
	}

	/**
	 * Selects the entry whose id matches by linear search, skipping the null head. For example, a
	 * matching id at index 3 calls setSelection(3). If nothing matches, the spinner stays where it
	 * is.
	 */
	private void fillFormaPag(Cliente cliente){
		if(cliente.getFormaPag() == null)
			return;
		for(int x = 0; x < listForPagtos.size(); x++){
			FormaPagamento forPag = listForPagtos.get(x);
			if(forPag == null)
				continue;

			if(forPag.getId() == cliente.getFormaPag().getId()){
				spFormaPagto.setSelection(x);
				break;
			}
		}
	}

	/**
	 * Same search as fillFormaPag, done over the pauta list.
	 */
	private void fillPauta(Cliente cliente){
		if(cliente.getPauta() == null)
			return;
		for(int x = 0; x < listaPautas.size(); x++){
			Pauta pauta = listaPautas.get(x);
			if(pauta == null)
				continue;

			if(pauta.getId() == cliente.getPauta().getId()){
				spPauta.setSelection(x);
				break;
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the closing uses the slide-right animation.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply changes cliente. The municipality text is rewritten from cliente
		// by fillFields once the reload started in onStart posts back to the UI thread.
		if(requestCode == REQUEST_MUNICIPIO){
			if(resultCode == RESULT_OK){
				try{
					cliente.setMunicipio((Municipio)data.getSerializableExtra("MUNICIPIO"));
				}catch(Exception e){ Util.sendError(this, e); }
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// Runs before every branch, so cliente carries the current input into validation and
		// saving and into the extras passed to the history and CTR screens.
		assignFields();
		if(v == ibSearchMunicipio){
			Intent i = new Intent(this, BrowseMunicipio.class);
			startActivityForResult(i, REQUEST_MUNICIPIO);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}else if(v == btSalvar){
			try{
				String validacao = this.validaCampos();
				if(validacao == null){
					ClienteDB db = new ClienteDB();
					// A non-null id for this CPF/CNPJ is treated as an existing registration: a
					// dialog is shown that cannot be dismissed except by its button, and its
					// button closes the screen without saving.
					Integer idCliente = db.verificaClienteCadastrado(getApplicationContext(), cliente.getCgcpf());

					if(idCliente != null){
						AlertDialog.Builder alertInativo = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);
						alertInativo.setMessage("Cliente já cadastrado. O mesmo encontra-se inativo ou vinculado a outro representante. Verifique junto a empresa.");
						alertInativo.setNeutralButton("Fechar", new AlertDialog.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}

						});
						alertInativo.setCancelable(false);
						AlertDialog dialog = alertInativo.create();

						dialog.show();
					}else{
						db.salvar(getApplicationContext(), cliente);
						Toast.makeText(getApplicationContext(), "Novo cliente adicionado", Toast.LENGTH_SHORT).show();
						this.finish();
					}
				}else{
					Toast.makeText(getApplicationContext(), validacao, Toast.LENGTH_SHORT).show();
				}

			}catch(SQLiteConstraintException e){
				String msg = "Já existe um cliente cadastrado com o mesmo "
						+ (cliente.getPessoa() == 2 ? "CPF" : "CNPJ");
				if(e.getMessage().equals("columns id_empresa, cgcpf, suf_cgcpf are not unique (code 19)")){
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				}else
					Util.sendError(this, e);
			}catch(Exception e){ Util.sendError(this, e); }
		}else if(v == btHisto){
			Intent i = new Intent(this, BrowseHistorico.class);
			i.putExtra("CLIENTE", cliente);
			startActivity(i);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}else if(v == btCTR){
			Intent i = new Intent(this, BrowseCTRActivity.class);
			i.putExtra("CLIENTE", cliente);
			startActivity(i);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/**
	 * Checks run in order and the first failure returns its message; null means valid. The empty
	 * checks read the widgets, while the CPF/CNPJ and indicator checks read cliente, which
	 * assignFields has just filled. For example, ISENTO checked with indicator 1 is rejected.
	 */
	private String validaCampos(){
		if(etRazao.getText().toString().equals("")){
			return "Preencha a Razao Social";
		}else if(rbFisica.isChecked() && etCpf.getText().toString().equals("")){
			return "Preencha o CPF";
		}else if(rbJuridica.isChecked() && etCnpj.getText().toString().equals("")){
			return "Preencha o CNPJ";
		}else if(cliente.getMunicipio() == null){
			return "Selecione um município";
		}else if(cliente.getPessoa() == 2 && !Util.validaCPF(cliente.getCgcpf())){
			return "CPF inválido";
		}else if(cliente.getPessoa() == 1 && !Util.validaCNPJ(cliente.getCgcpf())){
			return "CNPJ inválido";
		}else if(cbInscricaoIsento.isChecked() && cliente.getIndicadorIe() == 1){
			return "Indicador IE imcompatível com inscrição estadual. Tipos compatíveis: 2 e 9";
		}else
			return null;
	}

	private void assignFields(){
		cliente.setRazao(etRazao.getText().toString());
		cliente.setFantasia(etFantasia.getText().toString());
		if(rbFisica.isChecked()){
			cliente.setPessoa(2);
			cliente.setCgcpf(etCpf.getText().toString());
			cliente.setSufCgcpf(etSufCpf.getText().toString());
		}else if(rbJuridica.isChecked()){
			cliente.setPessoa(1);
			cliente.setCgcpf(etCnpj.getText().toString());
			cliente.setSufCgcpf(etSufCnpj.getText().toString());
		}
		cliente.setInscricao(etInscricao.getText().toString());
		// The first character of the selected item is the indicator code
		String textoIndicadorIE = (String) spIndicadorIE.getSelectedItem();
		// Only the first character is parsed, so an item beginning with "9" gives code 9.
		cliente.setIndicadorIe(Integer.parseInt(String.valueOf(textoIndicadorIE.charAt(0))));
		cliente.setAtivo(cbAtivo.isChecked());
		cliente.setConsFinal(cbConsFinal.isChecked());
		cliente.setEndereco(etEndereco.getText().toString());
		cliente.setNumEndereco(etNumEndereco.getText().toString());
		cliente.setBairro(etBairro.getText().toString());
		cliente.setCep(etCep.getText().toString());
		cliente.setDdd(etDdd.getText().toString());
		cliente.setTelefone(etTelefone.getText().toString());
		cliente.setEmail(etEmail.getText().toString());
		// Position 0 is the null "Nenhuma" entry, so choosing it clears the forma de pagamento or
		// pauta on cliente.
		cliente.setFormaPag(listForPagtos.get(spFormaPagto.getSelectedItemPosition()));
		cliente.setPauta(listaPautas.get(spPauta.getSelectedItemPosition()));
		cliente.setObservacao(etObservacao.getText().toString());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both radio buttons report a change on each switch, so this branch runs once for each.
		// Each run resets pessoa and shows the matching layout, filled from cliente's stored
		// number.
		if(buttonView == rbFisica || buttonView == rbJuridica){
			if(rbFisica.isChecked()){
				cliente.setPessoa(2);
			}else{
				cliente.setPessoa(1);
			}
			fillFisJur();
		}
		if(buttonView == cbInscricaoIsento){
			if(isChecked){
				String inscricaoAtual = etInscricao.getText().toString();
				// If the field already reads ISENTO, the saved text becomes empty, so unchecking
				// never writes ISENTO back.
				inscricaoTemp = inscricaoAtual.equals("ISENTO") ? "" : inscricaoAtual;
				etInscricao.setText("ISENTO");
				etInscricao.setEnabled(false);
			}else{
				etInscricao.setText(inscricaoTemp);
				etInscricao.setEnabled(true);
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		try{
			boolean bairroVazio = etBairro.getText().toString().trim().isEmpty();
			boolean municipioVazio = etMunicipio.getText().toString().trim().isEmpty();
			// Fill bairro/municipio from the CEP when leaving the CEP field
			if(v == etCep && !hasFocus){
				// The lookup runs only when the CEP field loses focus and bairro or municipio is
				// empty. Only the empty one is filled, and a null result leaves both unchanged.
				if(bairroVazio || municipioVazio){
					ClienteDB cdb = new ClienteDB();
					Cliente c = cdb.selectCepInfo(getApplicationContext(), etCep.getText().toString());
					if(c != null){
						if(bairroVazio){
							etBairro.setText(c.getBairro());
						}
						Municipio municipio = c.getMunicipio();
						if(municipioVazio && municipio != null){
							// cliente is updated as well as the text field, because validation and
							// saving read the municipality from cliente and not from the text.
							this.cliente.setMunicipio(municipio);
							etMunicipio.setText(municipio.getNome() + " - " + municipio.getUf());
						}
					}
				}
			}
		}catch(Exception e){ Util.sendError(this, e); }
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		try{
			// Only the payment-method choice is stored at once; the pauta choice reaches cliente
			// through assignFields.
			if(spFormaPagto != null){
				if(parent == spFormaPagto){
					cliente.setFormaPag(listForPagtos.get(position));
				}
			}
		}catch(Exception e){ Util.sendError(this, e); }
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}

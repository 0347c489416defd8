/*
 * Edits the current company's data, its representative, the internal and external database
 * connections, the FTP settings and some display options, then saves them. onCreate picks the
 * Empresa to edit and locks fields that must not change. onStart copies emp into the widgets with
 * fillFields, and onPause copies the widgets back with assignFields, so edits survive a pause. One
 * set of connection widgets serves both connections: the radio group picks which Config they show,
 * and onCheckedChanged saves the old one before loading the other. Save validates, publishes emp
 * through Global, stores it with EmpresaDB and writes the options to SharedPreferences.
 */
package br.com.zenronor.sarandroid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import br.com.zenronor.sarandroid.database.EmpresaDB;
import br.com.zenronor.sarandroid.vo.Config;
import br.com.zenronor.sarandroid.vo.ConfigFTP;
import br.com.zenronor.sarandroid.vo.Empresa;
import br.com.zenronor.sarandroid.vo.Representante;

import com.google.android.material.appbar.MaterialToolbar;

public class ConfigActivity extends Activity implements View.OnClickListener
													   , RadioGroup.OnCheckedChangeListener {
	/**
	 * Boolean intent extra. When true the screen starts from a new, blank Empresa instead of one
	 * built from the global Empresa.
	 */
	public static final String EXTRA_NOVA_EMPRESA = "extra_nova_empresa";

	EditText etIdERP,
			 etIdMatriz,
			 etNomeEmpresa,
			 etRazaoEmpresa,
			 etCNPJEmpresa,
			 etPasswordEmpresa,
			 etCodRepresentante,
			 etNomeRepresentante,
			 etPasswordRepresentante,
			 etHost,
			 etPort,
			 etDBName,
			 etUser,
			 etPassword,
			 etServidorFTP,
			 etUsuarioFTP,
			 etPortaFTP,
			 etPasswordFTP;
	Button btTestar,
		   btRestaurar,
		   btSalvar;
	CheckBox cbMensagemErroCompleta, cbAvisaPedidosPendentes, cbGravaUltimaBuscaProduto, cbAbreFiltrosPadrao;
	RadioButton rbConexaoExterna, rbConexaoInterna, rbExibirClienteFantasia, rbExibirClienteRazao;
	RadioGroup rgConexao, rgExibirCliente;
    /**
     * Working Empresa shared by every handler. The widgets are written into it by assignFields,
     * gravaConfig and gravaConfigFTP, and read back out of it by fillFields.
     */
    Empresa emp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Only a recreated activity checks the session. When Sessao.expirada returns true, setup
		// stops before the layout and the fields are bound.
		if (savedInstanceState != null && Sessao.expirada(this)) {
			return;
		}
		
		setContentView(R.layout.activity_config);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		MaterialToolbar toolbar = findViewById(R.id.toolbar_config);
		toolbar.setNavigationOnClickListener(v -> finish());
		
		etIdERP				= (EditText) findViewById(R.id.etIdERP_empresa);
		etIdMatriz			= (EditText) findViewById(R.id.etIdMatriz_empresa);
		etNomeEmpresa		= (EditText) findViewById(R.id.etNome_empresa);
		etRazaoEmpresa		= (EditText) findViewById(R.id.etRazao_empresa);
		etCNPJEmpresa		= (EditText) findViewById(R.id.etCNPJ_empresa);
		etPasswordEmpresa	= (EditText) findViewById(R.id.etPassword_empresa);
		etCodRepresentante	= (EditText) findViewById(R.id.etCod_representante);
		etNomeRepresentante	= (EditText) findViewById(R.id.etNome_representante);
		etPasswordRepresentante = (EditText) findViewById(R.id.etPassword_representante);
		
		rgConexao			= (RadioGroup) findViewById(R.id.rgConexao_config);
		rbConexaoExterna	= (RadioButton) findViewById(R.id.rbConexaoExterna_config);
		rbConexaoInterna	= (RadioButton) findViewById(R.id.rbConexaoInterna_config);
		
		etHost				= (EditText) findViewById(R.id.etHost_config);
		etPort				= (EditText) findViewById(R.id.etPort_config);
		etDBName			= (EditText) findViewById(R.id.etDBname_config);
		etUser				= (EditText) findViewById(R.id.etUser_config);
		etPassword			= (EditText) findViewById(R.id.etPassword_config);
		etServidorFTP		= (EditText) findViewById(R.id.etServidor_ftp);
		etUsuarioFTP		= (EditText) findViewById(R.id.etUsuario_ftp);
		etPortaFTP			= (EditText) findViewById(R.id.etPorta_ftp);
		etPasswordFTP		= (EditText) findViewById(R.id.etPassword_ftp);
		
		btTestar			= (Button) findViewById(R.id.btTestar_config);
		btRestaurar			= (Button) findViewById(R.id.btRestaurar_config);
		btSalvar			= (Button) findViewById(R.id.btSalvar_config);
		
		cbMensagemErroCompleta = (CheckBox) findViewById(R.id.cbExibirErroCompleto_opcao);
		cbAvisaPedidosPendentes = (CheckBox) findViewById(R.id.cbAvisaPedidosPendentes_opcap);
		cbGravaUltimaBuscaProduto = (CheckBox) findViewById(R.id.cbGravaUltimaBuscaProduto);
		cbAbreFiltrosPadrao = (CheckBox) findViewById(R.id.cbAbreFiltrosPadrao);
		
		rgExibirCliente			= (RadioGroup) findViewById(R.id.rgExibirCliente_config);
		rbExibirClienteFantasia	= (RadioButton) findViewById(R.id.rbExibirClienteFantasia_config);
		rbExibirClienteRazao	= (RadioButton) findViewById(R.id.rbExibirClienteRazao_config);
		
		boolean criarEmpresa = getIntent().getBooleanExtra(EXTRA_NOVA_EMPRESA, false);
		
		try {
			// If no global Empresa is set, getEmpresa throws WarningException, and the screen
			// falls back to a blank Empresa as if a new one were requested.
			emp = criarEmpresa ? new Empresa() : new Empresa(Global.getEmpresa()); 
		}
		catch (WarningException e) {
			emp = new Empresa();
		}
		
		try {
			// tem empresa ja com dados preenchidos
			if (emp.getCnpj().length() > 5) {			
				etIdERP		.setEnabled(false);
				etIdERP		.setFocusable(false);
				etIdMatriz	.setEnabled(false);
				etIdMatriz	.setFocusable(false);
				etCodRepresentante.setEnabled(false);
				etCodRepresentante.setFocusable(false);
			}

			// Name, razão, CNPJ and representative name are always display-only. assignFields
			// still copies their shown text back into emp.
			etNomeEmpresa.setEnabled(false);
			etNomeEmpresa.setFocusable(false);
			etRazaoEmpresa.setEnabled(false);
			etRazaoEmpresa.setFocusable(false);
			etCNPJEmpresa.setEnabled(false);
			etCNPJEmpresa.setFocusable(false);
			etNomeRepresentante.setEnabled(false);
			etNomeRepresentante.setFocusable(false);
		}
		catch (Exception e) {
			Util.sendError(this, e);
		}
	}
	
	@Override
	protected void onStart() {
		
		// The widgets are refilled from emp on every start. Edits made before a pause were already
		// saved into emp by onPause, so they are shown again.
		fillFields();
		
		super.onStart();
		
		btTestar.setOnClickListener(this);
		btRestaurar.setOnClickListener(this);
		btSalvar.setOnClickListener(this);
		
		rgConexao.setOnCheckedChangeListener(this);
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the widget contents into emp so the next onStart's fillFields does not overwrite
		// what the user typed.
		assignFields();
	}

	@Override
	public void onClick(View arg) {
		String msg;
		
		if (arg == btTestar) {
			msg = validaCampos();
			if (msg != null) {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				return;
			}
			
			Config conexao = null;
			
			// The connection fields are written into the Config of whichever connection is
			// selected, so the test uses exactly what is on screen.
			if (rgConexao.getCheckedRadioButtonId() == rbConexaoExterna.getId()) {
				gravaConfig(emp.getConfigExterna());
				conexao = emp.getConfigExterna();
			}
			else {
				gravaConfig(emp.getConfigInterna());
				conexao = emp.getConfigInterna(); 
			}
			
			Toast.makeText(getApplicationContext(), "Iniciando teste. Aguarde.", Toast.LENGTH_SHORT).show();
			// Without an internet connection no TestaConexao thread is started, even though the
			// toast has already been shown.
			if (Util.isConnectedToInternet(this.getApplicationContext())) {
				TestaConexao tc = new TestaConexao(this.getApplicationContext(), this, conexao);
				tc.start();
			}
		}
		else if (arg == btSalvar) {
			msg = validaCampos();

			if (msg == null) {
				// Copies every widget into emp before it is published and saved.
				assignFields();

				EmpresaDB db = new EmpresaDB();
				// emp is set as the global Empresa before salvar, which receives only the context.
				// If saving fails, the global is cleared to null.
				Global.setEmpresa(emp);
				try {
					db.salvar(this.getApplicationContext());
					SharedPreferences sp = getSharedPreferences("sar_preferences", MODE_PRIVATE);
					SharedPreferences.Editor spe = sp.edit();
					spe.putBoolean("opcaoExibirErroCompleto", cbMensagemErroCompleta.isChecked());
					spe.putBoolean("avisaPedidosPendentes", cbAvisaPedidosPendentes.isChecked());
					spe.putBoolean("buscaUltimaConsultaProdutos", cbGravaUltimaBuscaProduto.isChecked());
					spe.putBoolean(Preferencia.OPCAO_BROWSE_PRODUTO_CLIENTE_FILTRO_PADRAO, cbAbreFiltrosPadrao.isChecked());
					
					// If neither radio button is checked, opcaoExibirCliente is left as it was.
					if (rgExibirCliente.getCheckedRadioButtonId() == rbExibirClienteFantasia.getId())
						spe.putInt("opcaoExibirCliente", Preferencia.OPCAO_EXIBIR_CLIENTE_FANTASIA);
					else if (rgExibirCliente.getCheckedRadioButtonId() == rbExibirClienteRazao.getId())
						spe.putInt("opcaoExibirCliente", Preferencia.OPCAO_EXIBIR_CLIENTE_RAZAO);
					// commit writes synchronously, so the options are stored before the screen
					// finishes.
					spe.commit();
					Toast.makeText(getApplicationContext(), "Salvo", Toast.LENGTH_SHORT).show();
					finish();
				}
				catch (Exception e) {
					Global.setEmpresa(null);
					Util.sendError(this, e);
				}
			}
			else
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

		}
		else if (arg == btRestaurar) {
			// Resets only user and password of both connections. The refill then shows the
			// selected connection.
			emp.getConfigExterna().setUser("sarplus");
			emp.getConfigExterna().setPassword("<DB_PASSWORD>");
			emp.getConfigInterna().setUser("sarplus");
			emp.getConfigInterna().setPassword("<DB_PASSWORD>");
			fillFields();
		}
	}
	
	/**
	 * Returns the message for the first problem found, or null when everything passes. The
	 * company, representative and connection fields are required. The FTP fields are optional as a
	 * group.
	 */
	private String validaCampos() {
		
		if (etIdERP.getText().toString().equals("")) {
			return "Preencha o ID Empresa";
		}
		else if (etIdMatriz.getText().toString().equals("")) {
			return "Preencha o ID Empresa";
		}
		else if (etCodRepresentante.getText().toString().equals("")) {
			return "Preencha o código do representante";
		}
		else if (etHost.getText().toString().equals("")) {
			return "Preencha o host da conexão";
		}
		else if (etPort.getText().toString().equals("")) {
			return "Preencha a porta da conexão";
		}
		else if (etDBName.getText().toString().equals("")) {
			return "Preencha o nome do banco de dados";
		}
		else if (etUser.getText().toString().equals("")) {
			return "Preencha o usuário da conexão";
		}
		else if (etPassword.getText().toString().equals("")) {
			return "Preencha a senha da conexão";
		}

		// A blank or whitespace-only port counts as 0. Any other text that is not a valid number
		// is reported as an invalid port.
		int porta;
		try {
			// Examples: "" or "  " gives 0, " 21 " gives 21, and "abc" returns the invalid-port
			// message.
			porta = isEmpty(etPortaFTP) ? 0 : Integer.parseInt(etPortaFTP.getText().toString().trim());
		}
		catch (NumberFormatException e) {
			return "Porta do ftp inválida";
		}

		// ftp: ou todos os campos preenchidos, ou nenhum
		if (!isEmpty(etServidorFTP)) {
			// The four checks together reject any partial FTP setup. For example, server
			// "ftp.host", user "u", password empty and port 21 fails here. All four filled with
			// port 21 passes, and all blank with port 0 passes.
			if (isEmpty(etUsuarioFTP) || isEmpty(etPasswordFTP) || porta == 0) {
				return "Preencha todos os campos das configurações do ftp";
			}
		}
		if (!isEmpty(etUsuarioFTP)) {
			if (isEmpty(etServidorFTP) || isEmpty(etPasswordFTP) || porta == 0) {
				return "Preencha todos os campos das configurações do ftp";
			}
		}
		if (porta > 0) {
			if (isEmpty(etServidorFTP) || isEmpty(etUsuarioFTP) || isEmpty(etPasswordFTP)) {
				return "Preencha todos os campos das configurações do ftp";
			}
		}
		if (!isEmpty(etPasswordFTP)) {
			if (isEmpty(etServidorFTP) || isEmpty(etUsuarioFTP) || porta == 0) {
				return "Preencha todos os campos das configurações do ftp";
			}
		}
		
		return null;
	}

	private boolean isEmpty(EditText editText) {
		return editText.getText().toString().trim().isEmpty();
	}
	
	/**
	 * Turns the widget text into emp's values. An ID or code that does not parse, such as "" or
	 * "12a", is stored as 0, and fillFields later shows 0 as a blank field.
	 */
	public void assignFields() {
		
		int idEmpresa			= 0;
		int idMatriz			= 0;
		String nomeEmpresa	 	= "";
		String razaoEmpresa	 	= "";
		String cnpjEmpresa	 	= "";
		String passwordEmpresa	= "";
		int codigoRepresentante	= 0;
		String nomeRepresentante= "";
		String passwordRepresentante = "";
		
		try {
			idEmpresa = Integer.parseInt(etIdERP.getText().toString());
		}
		catch (NumberFormatException e) {
			idEmpresa	= 0;
		}
		
		try {
			idMatriz = Integer.parseInt(etIdMatriz.getText().toString());
		}
		catch (NumberFormatException e) {
			idMatriz	= 0;
		}
		
		try {
			codigoRepresentante = Integer.parseInt(etCodRepresentante.getText().toString());
		}
		catch (NumberFormatException e) {
			codigoRepresentante	= 0;
		}
		
		nomeEmpresa		  = etNomeEmpresa.getText().toString();
		razaoEmpresa	  = etRazaoEmpresa.getText().toString();
		cnpjEmpresa		  = etCNPJEmpresa.getText().toString();
		passwordEmpresa	  = etPasswordEmpresa.getText().toString();
		nomeRepresentante = etNomeRepresentante.getText().toString();
		passwordRepresentante = etPasswordRepresentante.getText().toString();

		emp.setIdERP(idEmpresa);
		emp.setIdMatriz(idMatriz);
		emp.setNome(nomeEmpresa);
		emp.setRazao(razaoEmpresa);
		emp.setCnpj(cnpjEmpresa);
		emp.setPassword(passwordEmpresa);
		emp.getRepresentante().setCodigo(codigoRepresentante);
		emp.getRepresentante().setNome(nomeRepresentante);
		emp.getRepresentante().setPassword(passwordRepresentante);

		// Only the selected connection's Config receives the connection fields. The other Config
		// keeps whatever was last saved into it.
		if (rgConexao.getCheckedRadioButtonId() == rbConexaoExterna.getId()) {
			gravaConfig(emp.getConfigExterna());
		}
		else {
			gravaConfig(emp.getConfigInterna());
		}
		gravaConfigFTP(emp.getConfigFTP());
	}
	
	/**
	 * Copies the five connection fields into conn as text. The port is stored as a string here, so
	 * its number is not checked.
	 */
	public void gravaConfig(Config conn) {
		conn.setHost(etHost.getText().toString()); 
		conn.setPort(etPort.getText().toString()); 
		conn.setDbname(etDBName.getText().toString());
		conn.setUser(etUser.getText().toString());
		conn.setPassword(etPassword.getText().toString());
	}
	
	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish, so the slide animation applies to every exit, including the
		// toolbar back arrow and a successful save.
		this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	private void fillFields() {
		String buffer;
		
		int id = emp.getIdERP();
		// An id of 0 or less, as assignFields stores for unparsed input, is shown as an empty
		// field rather than "0".
		if (id > 0)
			buffer = String.valueOf(id);
		else 
			buffer = "";
		etIdERP.setText(buffer);

		id = emp.getIdMatriz();
		if (id > 0)
			buffer = String.valueOf(id);
		else
			buffer = "";
		etIdMatriz.setText(buffer);

		etNomeEmpresa.setText(emp.getNome());
		etRazaoEmpresa.setText(emp.getRazao());
		etCNPJEmpresa.setText(emp.getCnpj());
		etPasswordEmpresa.setText(emp.getPassword());
		
		Representante rep = emp.getRepresentante();
		int codigo = rep.getCodigo(); 
		if (codigo > 0)
			buffer = String.valueOf(codigo);
		else
			buffer = "";
		etCodRepresentante.setText(buffer);
		
		etNomeRepresentante.setText(rep.getNome());
		etPasswordRepresentante.setText(rep.getPassword());
		
		SharedPreferences sp = getSharedPreferences("sar_preferences", MODE_PRIVATE);
		this.cbMensagemErroCompleta.setChecked(sp.getBoolean("opcaoExibirErroCompleto", false));
		this.cbAvisaPedidosPendentes.setChecked(sp.getBoolean("avisaPedidosPendentes", false));
		this.cbGravaUltimaBuscaProduto.setChecked(sp.getBoolean("buscaUltimaConsultaProdutos", false));
		this.cbAbreFiltrosPadrao.setChecked(sp.getBoolean(Preferencia.OPCAO_BROWSE_PRODUTO_CLIENTE_FILTRO_PADRAO, false));
		
		// When the option was never saved, the razão display is the default. Both radio buttons
		// are set explicitly, so the group never ends up with both checked.
		if (sp.getInt("opcaoExibirCliente", Preferencia.OPCAO_EXIBIR_CLIENTE_RAZAO) == Preferencia.OPCAO_EXIBIR_CLIENTE_FANTASIA) {
			this.rbExibirClienteRazao.setChecked(false);
			this.rbExibirClienteFantasia.setChecked(true);
		}
		else {
			this.rbExibirClienteFantasia.setChecked(false);
			this.rbExibirClienteRazao.setChecked(true);
		}
		
		// The connection fields are filled from the config of the selected connection.
		fillConexaoFields(rgConexao.getCheckedRadioButtonId() == rbConexaoInterna.getId()
				? emp.getConfigInterna() : emp.getConfigExterna());
		fillFtpFields(emp.getConfigFTP());
	}
	
	/**
	 * A null conn is replaced by a new Config, so the fields get that object's default values
	 * instead of throwing.
	 */
	public void fillConexaoFields(Config conn) {
		if (conn == null)
			conn = new Config();

		etHost.setText(conn.getHost());
		etPort.setText(conn.getPort());
		etDBName.setText(conn.getDbname());
		etUser.setText(conn.getUser());
		etPassword.setText(conn.getPassword());
	}

	private void fillFtpFields(ConfigFTP configFTP) {
		// A null configFTP leaves the FTP fields as they are.
		if (configFTP != null) {
			etServidorFTP.setText(configFTP.getServidorFTP());
			etUsuarioFTP.setText(configFTP.getUsuarioFTP());
			// A port of 0 or less is shown as blank. This matches validaCampos and gravaConfigFTP,
			// which read blank as 0.
			etPortaFTP.setText(configFTP.getPortaFTP() > 0 ? Integer.toString(configFTP.getPortaFTP()) : "");
			etPasswordFTP.setText(configFTP.getPasswordFTP());
		}
	}

	private void gravaConfigFTP(ConfigFTP configFTP) {
		if (configFTP != null) {
			configFTP.setServidorFTP(etServidorFTP.getText().toString());
			configFTP.setUsuarioFTP(etUsuarioFTP.getText().toString());
			// A blank or unparseable port is stored as 0.
			int porta;
			try {
				// Blank text is parsed as "0". Any other text that does not parse, for example
				// "2a", also ends up as 0.
				porta = Integer.parseInt(isEmpty(etPortaFTP) ? "0" : etPortaFTP.getText().toString().trim());
			}
			catch (NumberFormatException e) {
				porta = 0;
			}
			configFTP.setPortaFTP(porta);
			configFTP.setPasswordFTP(etPasswordFTP.getText().toString());
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checked) {
		// The widgets still hold the previously selected connection. When switching to external,
		// they are saved into the internal Config before the external values are loaded, and the
		// other way round. Without this step, switching would lose the edits.
		if (rbConexaoExterna.getId() == checked) {
			gravaConfig(emp.getConfigInterna());
			fillConexaoFields(emp.getConfigExterna());
		}
		else {
			gravaConfig(emp.getConfigExterna());
			fillConexaoFields(emp.getConfigInterna());
		}
	}
}

/*
 * Login screen that lets the user pick a registered company, check its password and route into the
 * app. Each time the screen starts, it clears the global company, loads companies from EmpresaDB
 * into the dropdown, restores the last chosen position from shared preferences and fills in that
 * company's representative. The empresas list and selectedIndex are the shared state: the dropdown
 * listener writes the index, and tentarEntrar reads it. After a valid password, entrarEmpresa
 * loads the company into Global and chooses HomeActivity or a forced full communication. With no
 * companies, a dialog offers ConfigActivity or a demo company.
 */
package br.com.zenronor.sarandroid

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import br.com.zenronor.sarandroid.comunicacao.ComunicaActivity
import br.com.zenronor.sarandroid.database.EmpresaDB
import br.com.zenronor.sarandroid.database.RepresentanteDB
import br.com.zenronor.sarandroid.vo.Config
import br.com.zenronor.sarandroid.vo.ConfigFTP
import br.com.zenronor.sarandroid.vo.Empresa
import br.com.zenronor.sarandroid.vo.Representante
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.joda.time.Days

class LoginActivity : AppCompatActivity() {

    private lateinit var tilEmpresa: TextInputLayout
    private lateinit var actvEmpresa: MaterialAutoCompleteTextView
    private lateinit var etRepresentante: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var btEntrar: MaterialButton
    private lateinit var btNovaEmpresa: MaterialButton

    /**
     * Holds the companies in the same order as the dropdown labels, so a dropdown position indexes
     * both this list and the label list.
     */
    private var empresas: List<Empresa> = emptyList()
    /**
     * Is only meaningful while empresas is non-empty.
     */
    private var selectedIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        tilEmpresa = findViewById(R.id.tilEmpresa)
        actvEmpresa = findViewById(R.id.actvEmpresa)
        etRepresentante = findViewById(R.id.etRepresentante)
        etPassword = findViewById(R.id.etPassword)
        btEntrar = findViewById(R.id.btEntrar)
        btNovaEmpresa = findViewById(R.id.btNovaEmpresa)

        btEntrar.setOnClickListener { tentarEntrar() }
        btNovaEmpresa.setOnClickListener { novaEmpresa() }
    }

    /**
     * Runs every time the screen becomes visible again, for example after returning from
     * ConfigActivity, so a newly saved company shows up and the password field starts empty.
     */
    override fun onStart() {
        super.onStart()
        Global.setEmpresa(null)
        etPassword.setText("")
        loadEmpresas()
    }

    /** Carrega as empresas cadastradas e popula o dropdown */
    private fun loadEmpresas() {
        try {
            Global.setEmpresa(null)
            empresas = EmpresaDB().selectAll(applicationContext)

            // Login is disabled here, so tentarEntrar cannot be triggered with no selection to
            // index.
            if (empresas.isEmpty()) {
                btEntrar.isEnabled = false
                mostrarDialogSemEmpresa()
                return
            }
            btEntrar.isEnabled = true

            // Each label joins id and name; a company with id 3 and name ACME shows as "3 - ACME".
            val aEmp = empresas.map { "${it.id} - ${it.nome}" }

            val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, aEmp)
            actvEmpresa.setAdapter(adapter)
            // Ao escolher empresa no dropdown, carrega o representante correspondente
            actvEmpresa.setOnItemClickListener { _, _, position, _ ->
                selectedIndex = position
                carregarRepresentante(empresas[position])
            }

            // restaura a ultima empresa selecionada
            val prefs = getSharedPreferences("sar_preferences", MODE_PRIVATE)
            // The stored value is a list position, not a company id, and defaults to 0. The clamp
            // protects against a stale value: a saved 5 with three companies becomes 2.
            val lastEmpresa = prefs.getInt("loginEmpresa", 0)
            selectedIndex = lastEmpresa.coerceIn(0, empresas.size - 1)

            // Passing false sets the text without running the dropdown's filtering.
            actvEmpresa.setText(aEmp[selectedIndex], false)
            carregarRepresentante(empresas[selectedIndex])

        } catch (e: Exception) {
            Util.sendError(this, e)
        }
    }

    /** Preenche o campo de representante com o representante da empresa */
    private fun carregarRepresentante(emp: Empresa) {
        try {
            // Takes the representative whose id_empresa matches this company; when none is found,
            // the field is left blank.
            val rep: Representante? = RepresentanteDB().selectSingle(applicationContext, "id_empresa = ${emp.id}")
            etRepresentante.setText(rep?.let { "${it.codigo} - ${it.nome}" } ?: "")
        } catch (e: Exception) {
            Util.sendError(this, e)
        }
    }

    /** Tenta autenticar com a senha digitada */
    private fun tentarEntrar() {
        try {
            if (empresas.isEmpty()) return
            val emp = empresas[selectedIndex]
            val pw  = etPassword.text.toString()
            val db  = EmpresaDB()

            // The position is saved only after a successful validation, so a wrong password never
            // changes which company is restored next time.
            if (db.valida(applicationContext, pw, emp)) {
                // salva a empresa escolhida para o proximo login
                getSharedPreferences("sar_preferences", MODE_PRIVATE)
                    .edit().putInt("loginEmpresa", selectedIndex)
                    .apply()
                entrarEmpresa(emp)
            } else {
                Toast.makeText(this, getString(R.string.login_senha_invalida), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Util.sendError(this, e)
        }
    }

    /** Entra na empresa: vai para HomeActivity ou Comunicacao se atualizacao ainda nao foi feita */
    private fun entrarEmpresa(emp: Empresa) {
        try {
            Global.loadEmpresa(applicationContext, emp)

            // d1 = data da ultima atualizacao importada, d2 = hoje
            val d1 = org.joda.time.DateTime(Global.getEmpresa().ultimaAtualizacao)
            val d2 = org.joda.time.DateTime(java.util.Date());
            if (Days.daysBetween(d1, d2).getValue(0) < DIAS_LIMITE_SYNC
                && !AtualizacaoApp.exigeComunicacaoTotal(applicationContext)) {
                val it = Intent(this, HomeActivity::class.java)
                // Limpa a stack de activities para que o botao voltar nao retorne ao login
                it.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(it)
            } else {
                // precisa baixar os dados do ERP antes de continuar
                // limite de dias expirou OU comunicacao total exigida: forca Import.Total
                ComunicaActivity.forcarTotal = true
                // Unlike the Home path, no clear-task flags are set here, so the login screen
                // stays on the back stack.
                val it = Intent(this, ComunicaActivity::class.java)
                startActivity(it)
            }
        } catch (e: Exception) {
            Util.sendError(this, e)
        }
    }

    /** Abre a tela de configuracao para cadastrar uma nova empresa */
    private fun novaEmpresa() {
        // Global is emptied before ConfigActivity opens, so no previously loaded company stays set
        // while it runs.
        Global.setEmpresa(null)
        startActivity(Intent(this, ConfigActivity::class.java))
    }

    /** Exibe AlertDialog informando que nao ha empresas cadastradas */
    private fun mostrarDialogSemEmpresa() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.login_no_empresa_titulo)
            .setMessage(R.string.login_no_empresa_msg)
            .setNegativeButton(R.string.login_btn_nova_empresa) { _, _ -> novaEmpresa() }
            .setNeutralButton(R.string.login_fechar, null)
            .setPositiveButton(R.string.login_demo) { _, _ -> entrarDemo() }
            .show()
    }

    /** Registra a empresa DEMO, salva no banco e entra direto */
    private fun entrarDemo() {
        try {
            // The demo objects are built only in memory. salvar receives nothing but the context,
            // which is why the company is placed in Global before it is called.
            val demoRep = Representante().apply {
                codigo   = 99
                password = "1234"
            }

            val demoConfig = Config().apply {
                tipo     = 0
                host     = "demo.example"
                port     = "9201"
                dbname   = "sardemo"
                user     = "demo_user"
                password = "DB_PASSWORD_PLACEHOLDER"
            }

            // The internal config is built from the external one, with tipo changed from 0 to 1.
            val demoConfigInterna = Config(demoConfig).apply {
                tipo = 1
            }

            val demoEmpresa = Empresa().apply {
                idERP          = 1
                idMatriz       = 1
                representante  = demoRep
                configExterna  = demoConfig
                configInterna  = demoConfigInterna
                configFTP      = ConfigFTP()
            }

            Global.setEmpresa(demoEmpresa)
            EmpresaDB().salvar(applicationContext)
            entrarEmpresa(demoEmpresa)
        } catch (e: Exception) {
            Util.sendError(this, e)
        }
    }

    /**
     * Every launch from this screen goes through here and gets the push-left transition, including
     * both entrarEmpresa routes and novaEmpresa.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
    }

    companion object {
        // limite de dias sem sincronizar para forcar a reimportacao completa
        private const val DIAS_LIMITE_SYNC = 7
    }
}

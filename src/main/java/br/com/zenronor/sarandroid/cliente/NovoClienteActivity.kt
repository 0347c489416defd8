/*
 * Registers a new client: it fills a shared Cliente object with defaults, binds the form, and
 * loads payment-form and price-list choices on a background thread. The selected municipality
 * comes either from a browse screen returning a Serializable extra or from a local CEP lookup that
 * runs when the CEP field loses focus. On save, assignFields copies the form into the Cliente and
 * validaCampos checks it. Then a duplicate-document check runs, the client is stored and re-read
 * by document and company to get its id, and the WhatsApp contact rows that are not blank are
 * inserted for that id.
 */
package br.com.zenronor.sarandroid.cliente

import android.content.Intent
import android.database.sqlite.SQLiteConstraintException
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.Util
import br.com.zenronor.sarandroid.database.ClienteContatoDB
import br.com.zenronor.sarandroid.database.ClienteDB
import br.com.zenronor.sarandroid.database.FormaPagamentoDB
import br.com.zenronor.sarandroid.database.PautaDB
import br.com.zenronor.sarandroid.municipio.BrowseMunicipio
import br.com.zenronor.sarandroid.vo.Cliente
import br.com.zenronor.sarandroid.vo.ClienteContato
import br.com.zenronor.sarandroid.vo.FormaPagamento
import br.com.zenronor.sarandroid.vo.Municipio
import br.com.zenronor.sarandroid.vo.Pauta
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Date

class NovoClienteActivity : AppCompatActivity() {

    // Cliente sendo preenchido durante o cadastro
    private val cliente = Cliente()

    // Views
    private lateinit var toggleTipoPessoa: MaterialButtonToggleGroup
    private lateinit var tilRazao: TextInputLayout
    private lateinit var etRazao: TextInputEditText
    private lateinit var etFantasia: TextInputEditText
    private lateinit var layoutCnpj: LinearLayout
    private lateinit var tilCnpj: TextInputLayout
    private lateinit var etCnpj: TextInputEditText
    private lateinit var etSufCnpj: TextInputEditText
    private lateinit var layoutCpf: LinearLayout
    private lateinit var tilCpf: TextInputLayout
    private lateinit var etCpf: TextInputEditText
    private lateinit var etSufCpf: TextInputEditText
    private lateinit var etInscricao: TextInputEditText
    private lateinit var switchIsento: SwitchMaterial
    private lateinit var dropdownIndicadorIe: AutoCompleteTextView
    private lateinit var switchAtivo: SwitchMaterial
    private lateinit var switchConsFinal: SwitchMaterial
    private lateinit var etEndereco: TextInputEditText
    private lateinit var etNumEndereco: TextInputEditText
    private lateinit var etCep: TextInputEditText
    private lateinit var etBairro: TextInputEditText
    private lateinit var tilMunicipio: TextInputLayout
    private lateinit var etMunicipio: TextInputEditText
    private lateinit var etDdd: TextInputEditText
    private lateinit var etTelefone: TextInputEditText
    private lateinit var etEmail: TextInputEditText
    private lateinit var dropdownFormaPagto: AutoCompleteTextView
    private lateinit var dropdownPauta: AutoCompleteTextView
    private lateinit var etObservacao: TextInputEditText
    private lateinit var contatosContainer: LinearLayout
    private lateinit var btnAdicionarContato: MaterialButton
    private lateinit var btnSalvar: MaterialButton

    // Dados para os dropdowns
    private var listForPagtos = listOf<FormaPagamento?>()
    private var listaPautas = listOf<Pauta?>()
    /**
     * Only autoFillCep and onActivityResult set this; text typed into etMunicipio is never read,
     * so validation fails with the municipality error until one of those paths has run.
     */
    private var municipioSelecionado: Municipio? = null

    // Lista de pares (nome, telefone) dos contatos adicionados dinamicamente
    private val contatosRows = mutableListOf<Pair<TextInputEditText, TextInputEditText>>()

    companion object {
        // Request code matched in onActivityResult to recognise the result coming back from the
        // municipality browse screen.
        private const val REQUEST_MUNICIPIO = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the session check reports expiry, the method returns before inflating the layout,
        // so none of the views or listeners below are set up.
        if (Sessao.expirada(this)) return

        setContentView(R.layout.activity_novo_cliente)

        // Inicializa o cliente com valores padrão
        cliente.pessoa = 1          // PESSOA JURÍDICA
        // Defaults: legal entity (pessoa 1, matching the toggle checked in setupTogglePessoa),
        // active, registered now, indicator 1. isAtivo and indicadorIe are overwritten from the
        // form in assignFields, while pessoa changes only through the toggle listener.
        cliente.isAtivo = true
        cliente.dataCadastro = Date()
        cliente.indicadorIe = 1
        cliente.md5 = ""
        cliente.stEspecifica = ""

        val toolbar = findViewById<Toolbar>(R.id.toolbar_novo_cliente)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Order matters: bindViews must assign the lateinit views before the setup methods attach
        // listeners to them, and loadDropdowns later fills dropdown views that must already be
        // bound.
        bindViews()
        setupTogglePessoa()
        setupSwitchIsento()
        setupMunicipio()
        loadDropdowns()

        // Each click appends an empty contact row; the rows' text is read only at save time.
        btnAdicionarContato.setOnClickListener { addContatoRow("", "") }
        btnSalvar.setOnClickListener { onSalvarClicked() }
    }

    // ------------------------------------------------------------------
    // Inicialização
    // ------------------------------------------------------------------

    private fun bindViews() {
        toggleTipoPessoa   = findViewById(R.id.toggle_tipo_pessoa)
        tilRazao           = findViewById(R.id.til_razao)
        etRazao            = findViewById(R.id.et_razao)
        etFantasia         = findViewById(R.id.et_fantasia)
        layoutCnpj         = findViewById(R.id.layout_cnpj)
        tilCnpj            = findViewById(R.id.til_cnpj)
        etCnpj             = findViewById(R.id.et_cnpj)
        etSufCnpj          = findViewById(R.id.et_suf_cnpj)
        layoutCpf          = findViewById(R.id.layout_cpf)
        tilCpf             = findViewById(R.id.til_cpf)
        etCpf              = findViewById(R.id.et_cpf)
        etSufCpf           = findViewById(R.id.et_suf_cpf)
        etInscricao        = findViewById(R.id.et_inscricao)
        switchIsento       = findViewById(R.id.switch_isento)
        dropdownIndicadorIe = findViewById(R.id.dropdown_indicador_ie)
        switchAtivo        = findViewById(R.id.switch_ativo)
        switchConsFinal    = findViewById(R.id.switch_cons_final)
        etEndereco         = findViewById(R.id.et_endereco)
        etNumEndereco      = findViewById(R.id.et_num_endereco)
        etCep              = findViewById(R.id.et_cep)
        etBairro           = findViewById(R.id.et_bairro)
        tilMunicipio       = findViewById(R.id.til_municipio)
        etMunicipio        = findViewById(R.id.et_municipio)
        etDdd              = findViewById(R.id.et_ddd)
        etTelefone         = findViewById(R.id.et_telefone)
        etEmail            = findViewById(R.id.et_email)
        dropdownFormaPagto = findViewById(R.id.dropdown_forma_pagto)
        dropdownPauta      = findViewById(R.id.dropdown_pauta)
        etObservacao       = findViewById(R.id.et_observacao)
        contatosContainer  = findViewById(R.id.contatos_container)
        btnAdicionarContato = findViewById(R.id.btn_adicionar_contato)
        btnSalvar          = findViewById(R.id.btn_salvar)

        // Popula o dropdown de Indicador IE
        val indicadores = resources.getStringArray(R.array.indicadorIe)
        val indicadorAdapter = ArrayAdapter(this, R.layout.list_item_dropdown, indicadores)
        dropdownIndicadorIe.setAdapter(indicadorAdapter)
        // Preselects the first indicator entry without filtering the list; assignFields later
        // turns the first character of the shown text into indicadorIe.
        dropdownIndicadorIe.setText(indicadores[0], false)

        // Busca dados de endereço ao perder o foco do campo CEP
        etCep.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) autoFillCep()
        }
    }

    private fun setupTogglePessoa() {
        // This check happens before the listener is added, so it only sets the visual state;
        // cliente.pessoa already holds 1 from onCreate.
        toggleTipoPessoa.check(R.id.btn_pessoa_juridica)

        // Only the newly checked button acts, and the unchecked event of the previous button is
        // ignored. Switching hides one document block but leaves its text in place, and
        // assignFields reads only the block matching pessoa.
        toggleTipoPessoa.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            when (checkedId) {
                R.id.btn_pessoa_fisica -> {
                    cliente.pessoa = 2
                    layoutCnpj.visibility = View.GONE
                    layoutCpf.visibility  = View.VISIBLE
                }
                R.id.btn_pessoa_juridica -> {
                    cliente.pessoa = 1
                    layoutCpf.visibility  = View.GONE
                    layoutCnpj.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun setupSwitchIsento() {
        // Captured by the listener closure, this keeps the text typed before ISENTO was forced in,
        // so turning the switch off restores it; for example, typing 123, checking and then
        // unchecking brings back 123.
        var inscricaoAntesIsencao = ""
        switchIsento.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                inscricaoAntesIsencao = etInscricao.text.toString()
                // While exempt, the field is disabled and holds the literal ISENTO, which
                // assignFields stores as the inscricao.
                etInscricao.setText("ISENTO")
                etInscricao.isEnabled = false
            } else {
                etInscricao.setText(inscricaoAntesIsencao)
                etInscricao.isEnabled = true
            }
        }
    }

    private fun setupMunicipio() {
        tilMunicipio.setEndIconOnClickListener {
            val intent = Intent(this, BrowseMunicipio::class.java)
            // The browse screen's answer arrives in onActivityResult under REQUEST_MUNICIPIO.
            startActivityForResult(intent, REQUEST_MUNICIPIO)
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
        }
    }

    // ------------------------------------------------------------------
    // Carregamento de dados (background)
    // ------------------------------------------------------------------

    private fun loadDropdowns() {
        // Runs the two database reads off the UI thread; the lists are assigned here and then read
        // on the UI thread by bindDropdowns and assignFields.
        Thread {
            try {
                // A leading null entry stands for no selection, so index 0 of each list is always
                // the "none" choice.
                val pagtos = mutableListOf<FormaPagamento?>(null)
                pagtos.addAll(FormaPagamentoDB().selectAll(applicationContext))

                val pautas = mutableListOf<Pauta?>(null)
                // Price lists are filtered by the id of the current company taken from Global.
                pautas.addAll(PautaDB().selectAll(applicationContext, Global.getEmpresa().id))

                listForPagtos = pagtos
                listaPautas   = pautas

                // Views may only be touched on the UI thread, so adapter binding is posted back to
                // it.
                runOnUiThread { bindDropdowns() }
            } catch (e: Exception) {
                // If either read fails, the lists keep their initial empty values and the
                // dropdowns stay without adapters; only a snackbar is shown.
                runOnUiThread {
                    Snackbar.make(
                        btnSalvar,
                        getString(R.string.erro_carregar_dados),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    private fun bindDropdowns() {
        // Null entries render as the "none" string, and the texts keep the order of listForPagtos
        // so they can be matched back in assignFields.
        val pagtoTexts = listForPagtos.map { it?.descricao ?: getString(R.string.nenhuma) }
        dropdownFormaPagto.setAdapter(ArrayAdapter(this, R.layout.list_item_dropdown, pagtoTexts))
        // Index 0 always exists thanks to the leading null, so the default shown is "none".
        dropdownFormaPagto.setText(pagtoTexts[0], false)

        // Price lists show as "numero - descricao", the same format assignFields rebuilds to find
        // the chosen Pauta; changing one without the other stops the match.
        val pautaTexts = listaPautas.map { pauta ->
            if (pauta == null) getString(R.string.nenhuma)
            else "${pauta.numero} - ${pauta.descricao}"
        }
        dropdownPauta.setAdapter(ArrayAdapter(this, R.layout.list_item_dropdown, pautaTexts))
        dropdownPauta.setText(pautaTexts[0], false)
    }

    // ------------------------------------------------------------------
    // Contatos WhatsApp dinâmicos
    // ------------------------------------------------------------------

    private fun addContatoRow(nome: String, whatsapp: String) {
        // Inflated with attachToRoot false so the row can be added explicitly below once its
        // fields and remove button are set up.
        val row = layoutInflater.inflate(R.layout.item_contato_whatsapp, contatosContainer, false)
        val etNome  = row.findViewById<TextInputEditText>(R.id.et_contato_nome)
        val etTel   = row.findViewById<TextInputEditText>(R.id.et_contato_whatsapp)
        val btnRem  = row.findViewById<MaterialButton>(R.id.btn_remover_contato)

        etNome.setText(nome)
        etTel.setText(whatsapp)

        btnRem.setOnClickListener {
            contatosContainer.removeView(row)
            // Rows are identified by their name field view, so removing one drops exactly its pair
            // from contatosRows and keeps the list in step with the container.
            contatosRows.removeAll { it.first == etNome }
        }

        contatosContainer.addView(row)
        // Only the two field views are kept; their current text is read when saving.
        contatosRows.add(etNome to etTel)
    }

    // ------------------------------------------------------------------
    // Preenchimento automático de endereço pelo CEP
    // ------------------------------------------------------------------

    /** Tenta preencher bairro e município automaticamente a partir do CEP já existente no banco local. */
    private fun autoFillCep() {
        val cep = etCep.text.toString().trim()
        if (cep.isBlank()) return

        try {
            // Runs synchronously on the UI thread when the CEP field loses focus; a null result
            // means the CEP is unknown locally and nothing is filled.
            val info = ClienteDB().selectCepInfo(applicationContext, cep) ?: return

            // Preenche bairro apenas se o campo estiver vazio
            if (etBairro.text.isNullOrBlank()) {
                etBairro.setText(info.bairro)
            }

            // Preenche o município apenas se o campo estiver vazio
            val municipio = info.municipio
            if (etMunicipio.text.isNullOrBlank() && municipio != null) {
                // Setting municipioSelecionado here satisfies the municipality check in
                // validaCampos, just as picking one in the browse screen does.
                municipioSelecionado = municipio
                etMunicipio.setText("${municipio.nome} - ${municipio.uf}")
            }
        } catch (_: Exception) {
            // Silencioso: preenchimento automático não é essencial
        }
    }

    // ------------------------------------------------------------------
    // Preenchimento do objeto Cliente
    // ------------------------------------------------------------------

    private fun assignFields() {
        // Copies the form into cliente; it must run before validaCampos, which checks
        // cliente.pessoa, cgcpf and indicadorIe.
        cliente.razao    = etRazao.text.toString()
        cliente.fantasia = etFantasia.text.toString()

        // Only the document block for the current pessoa is read: 2 takes the CPF fields, and any
        // other value takes the CNPJ fields.
        if (cliente.pessoa == 2) {
            cliente.cgcpf    = etCpf.text.toString()
            cliente.sufCgcpf = etSufCpf.text.toString()
        } else {
            cliente.cgcpf    = etCnpj.text.toString()
            cliente.sufCgcpf = etSufCnpj.text.toString()
        }

        cliente.inscricao     = etInscricao.text.toString()
        // Takes the first character of the displayed indicator text as a digit; for example, an
        // entry starting with 9 gives 9.
        cliente.indicadorIe   = dropdownIndicadorIe.text.toString().first().digitToInt()
        cliente.isAtivo       = switchAtivo.isChecked
        cliente.isConsFinal   = switchConsFinal.isChecked
        cliente.endereco      = etEndereco.text.toString()
        cliente.numEndereco   = etNumEndereco.text.toString()
        cliente.cep           = etCep.text.toString()
        cliente.bairro        = etBairro.text.toString()
        // Taken from municipioSelecionado, not from the text shown in etMunicipio.
        cliente.municipio     = municipioSelecionado
        cliente.ddd           = etDdd.text.toString()
        cliente.telefone      = etTelefone.text.toString()
        cliente.email         = etEmail.text.toString()

        val pagtoTexto = dropdownFormaPagto.text.toString()
        // Matched by description text. The leading null entry has no description, so the "none"
        // choice yields null, and when descriptions are equal the first match wins.
        cliente.formaPag = listForPagtos.firstOrNull { it?.descricao == pagtoTexto }

        val pautaTexto = dropdownPauta.text.toString()
        // Rebuilds each label the way bindDropdowns did and picks the entry whose label equals the
        // shown text; choosing "none" returns the null entry.
        cliente.pauta = listaPautas.firstOrNull { pauta ->
            val texto = if (pauta == null) getString(R.string.nenhuma)
                        else "${pauta.numero} - ${pauta.descricao}"
            texto == pautaTexto
        }

        cliente.observacao = etObservacao.text.toString()
    }

    // ------------------------------------------------------------------
    // Validação
    // ------------------------------------------------------------------

    /** Retorna null se válido, ou a mensagem de erro correspondente. */
    private fun validaCampos(): String? {
        // Limpa erros anteriores
        tilRazao.error = null
        tilCnpj.error  = null
        tilCpf.error   = null

        // Checks stop at the first failure and return its message; only the razão field also gets
        // an inline error, while the other checks just return text.
        if (etRazao.text.isNullOrBlank()) {
            tilRazao.error = getString(R.string.erro_campo_obrigatorio)
            return getString(R.string.erro_razao_obrigatoria)
        }

        // The blank check reads the visible field, while the digit check uses cliente.cgcpf copied
        // by assignFields, so both refer to the same text.
        if (cliente.pessoa == 2) {
            if (etCpf.text.isNullOrBlank()) {
                return getString(R.string.erro_cpf_obrigatorio)
            }
            if (!Util.validaCPF(cliente.cgcpf)) {
                return getString(R.string.erro_cpf_invalido)
            }
        } else {
            if (etCnpj.text.isNullOrBlank()) {
                return getString(R.string.erro_cnpj_obrigatorio)
            }
            if (!Util.validaCNPJ(cliente.cgcpf)) {
                return getString(R.string.erro_cnpj_invalido)
            }
        }

        if (municipioSelecionado == null) {
            return getString(R.string.erro_municipio_obrigatorio)
        }

        // Inscrição isenta não é compatível com o indicador IE 1
        if (switchIsento.isChecked && cliente.indicadorIe == 1) {
            return getString(R.string.erro_indicador_ie_incompativel)
        }

        return null
    }

    // ------------------------------------------------------------------
    // Ação de salvar
    // ------------------------------------------------------------------

    private fun onSalvarClicked() {
        // Fields are copied first because validation reads from cliente rather than from the
        // views.
        assignFields()

        val erro = validaCampos()
        if (erro != null) {
            Snackbar.make(btnSalvar, erro, Snackbar.LENGTH_LONG).show()
            return
        }

        try {
            val clienteDB = ClienteDB()

            // Verifica duplicidade de CNPJ/CPF antes de salvar
            val jaExiste = clienteDB.verificaClienteCadastrado(applicationContext, cliente.cgcpf)
            // A non-null result from the lookup by document means a client with this CPF/CNPJ
            // already exists, and nothing is saved.
            if (jaExiste != null) {
                Snackbar.make(
                    btnSalvar,
                    getString(R.string.erro_cliente_ja_cadastrado),
                    Snackbar.LENGTH_LONG
                ).show()
                return
            }

            // salvar hands back no id here, so the next query re-reads the row by document and
            // company id to get it; single quotes in the document are doubled to stay inside the
            // SQL string literal.
            clienteDB.salvar(applicationContext, cliente)

            // Retorna o cliente salvo com o id gerado para inserir os contatos
            val clienteSalvo = clienteDB.select(
                applicationContext,
                "A.cgcpf = '${cliente.cgcpf.replace("'", "''")}' AND A.id_empresa = ${Global.getEmpresa().id}"
            )

            // If the re-read finds nothing, the client stays saved, its contacts are skipped, and
            // success is still shown.
            if (clienteSalvo != null) {
                // A row is kept when either its name or its number is not blank, so fully empty
                // rows are dropped; each contact is tied to the saved client's id and the current
                // company.
                val contatos = contatosRows
                    .filter { it.first.text?.isNotBlank() == true || it.second.text?.isNotBlank() == true }
                    .map { (etNome, etTel) ->
                        ClienteContato(
                            idCliente  = clienteSalvo.id,
                            idEmpresa  = Global.getEmpresa().id,
                            nome       = etNome.text.toString(),
                            whatsapp   = etTel.text.toString()
                        )
                    }

                if (contatos.isNotEmpty()) {
                    ClienteContatoDB().insertAll(
                        applicationContext,
                        clienteSalvo.id,
                        Global.getEmpresa().id,
                        contatos
                    )
                }
            }

            Toast.makeText(
                this,
                getString(R.string.cliente_cadastrado_sucesso),
                Toast.LENGTH_SHORT
            ).show()

            // RESULT_OK tells the caller a client was created; finish also plays the slide-out
            // animation.
            setResult(RESULT_OK)
            finish()

        } catch (_: SQLiteConstraintException) {
            // Duplicidade de chave (CNPJ/CPF) capturada pelo banco como segunda linha de defesa
            val campo = if (cliente.pessoa == 2) "CPF" else "CNPJ"
            // A constraint failure from the database is reported naming CPF or CNPJ according to
            // pessoa, and the screen stays open for correction.
            Snackbar.make(
                btnSalvar,
                getString(R.string.erro_documento_duplicado, campo),
                Snackbar.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            // Any other failure, including one from the contact insert after the client row was
            // stored, goes to Util.sendError and the screen stays open.
            Util.sendError(this, e)
        }
    }

    // ------------------------------------------------------------------
    // Resultado da seleção de município
    // ------------------------------------------------------------------

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the municipality browse result with RESULT_OK is handled; cancelling leaves the
        // previous choice untouched.
        if (requestCode == REQUEST_MUNICIPIO && resultCode == RESULT_OK) {
            // The extra is read as a Serializable under the MUNICIPIO key; a missing or
            // differently typed value casts to null and is ignored.
            val municipio = data?.getSerializableExtra("MUNICIPIO") as? Municipio
            if (municipio != null) {
                municipioSelecionado = municipio
                etMunicipio.setText("${municipio.nome} - ${municipio.uf}")
            }
        }
    }

    // ------------------------------------------------------------------
    // Navegação
    // ------------------------------------------------------------------

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow closes the screen without saving and without setting a
            // result.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun finish() {
        // Overriding finish makes every exit path, including after saving and the up arrow, play
        // the slide-right transition that mirrors the one used when opening the municipality
        // browse.
        super.finish()
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
    }
}

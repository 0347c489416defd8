/*
 * Shows today's positivation figures (a percentage index, counts of positivated and active
 * clients) and a tappable client list. onCreate checks the session, blocks screenshots and screen
 * capture, binds the views, starts collecting the view model's state and then asks it to load.
 * Each emitted state goes through updateUI, which shows a spinner, an error snackbar, or the
 * figures and list. Tapping a row looks up the full client record off the main thread and opens
 * its detail screen, while the menu offers back navigation and an explanatory dialog.
 */
package br.com.zenronor.sarandroid.consulta.positivacao

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.cliente.ClienteDetailActivity
import br.com.zenronor.sarandroid.database.ClienteDB
import br.com.zenronor.sarandroid.uimodels.PositivacaoAdapter
import br.com.zenronor.sarandroid.vo.ClientePositivacao
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

class PositivacaoActivity : AppCompatActivity() {

    lateinit var viewModel: PositivacaoViewModel

    private lateinit var tvIndicePct: TextView
    private lateinit var tvIndiceLabel: TextView
    private lateinit var tvIndiceDetalhe: TextView
    private lateinit var tvData: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the session has expired, onCreate returns before setContentView, so no view is
        // bound, no collector starts and load is never called.
        if (Sessao.expirada(this)) return
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_positivacao)

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tvIndicePct = findViewById(R.id.tv_indice_pct)
        tvIndiceLabel = findViewById(R.id.tv_indice_label)
        tvIndiceDetalhe = findViewById(R.id.tv_indice_detalhe)
        tvData = findViewById(R.id.tv_data_positivacao)
        progressBar = findViewById(R.id.progress_bar)
        tvEmpty = findViewById(R.id.tv_empty)
        recyclerView = findViewById(R.id.recycler_positivacao)

        // The date label is set once from the device's current date and is not refreshed while the
        // screen stays open.
        tvData.text = DateTimeFormat.forPattern("dd/MM/yyyy").print(LocalDate.now())

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        viewModel = ViewModelProvider(this).get(PositivacaoViewModel::class.java)

        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED. It is cancelled when
            // the activity stops and relaunched when it starts again, so updateUI never touches
            // views of a stopped screen.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    updateUI(state)
                }
            }
        }

        // load is called after the collector is launched. Because onCreate runs again after a
        // configuration change while the ViewModelProvider instance survives, load is requested
        // again each time.
        viewModel.load()
    }

    fun updateUI(state: PositivacaoState) {
        progressBar.visibility = if (state.isLoading) View.VISIBLE else View.GONE

        // While loading, only the spinner changes, so figures from an earlier state stay visible
        // underneath it.
        if (state.isLoading) return

        // An error shows only a snackbar and leaves the previous figures, list and empty message
        // as they were.
        if (state.error != null) {
            Snackbar.make(recyclerView, state.error, Snackbar.LENGTH_LONG).show()
            return
        }

        // The index is formatted with one decimal in the default locale. For example, 37.25 gives
        // "37.3%", or "37,3%" in a comma-decimal locale.
        tvIndicePct.text = String.format("%.1f%%", state.indice)
        tvIndiceLabel.setText(R.string.positivacao_label_indice)
        tvIndiceDetalhe.text = getString(
            R.string.positivacao_detalhe_clientes,
            state.positivados,
            state.ativos
        )

        // The zero-active case is checked before the empty-list case, so a state with no active
        // clients always shows the no-history message, even if its list is also empty.
        when {
            state.ativos == 0 -> {
                tvEmpty.setText(R.string.positivacao_sem_historico)
                tvEmpty.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
            state.clientes.isEmpty() -> {
                tvEmpty.setText(R.string.positivacao_lista_vazia)
                tvEmpty.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
            else -> {
                tvEmpty.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                // A fresh adapter replaces the old one on every successful state, and each row tap
                // is routed to abrirCliente.
                recyclerView.adapter = PositivacaoAdapter(state.clientes) { item -> abrirCliente(item) }
            }
        }
    }

    /**
     * The lookup runs on the IO dispatcher and resumes on the main thread to start the activity or
     * show a snackbar. Because it is tied to lifecycleScope, it is dropped if the activity is
     * destroyed first. A missing record and a thrown exception both end in a short snackbar, and
     * an exception without a message falls back to the not-found text.
     */
    private fun abrirCliente(item: ClientePositivacao) {
        lifecycleScope.launch {
            try {
                val cliente = withContext(Dispatchers.IO) {
                    ClienteDB().select(applicationContext, item.idCliente, null)
                }
                if (cliente != null) {
                    val intent = Intent(this@PositivacaoActivity, ClienteDetailActivity::class.java)
                    intent.putExtra("CLIENTE", cliente)
                    startActivity(intent)
                } else {
                    Snackbar.make(
                        recyclerView,
                        getString(R.string.positivacao_cliente_nao_encontrado),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                Snackbar.make(
                    recyclerView,
                    e.message ?: getString(R.string.positivacao_cliente_nao_encontrado),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_positivacao, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in onCreate lands here and goes through the overridden finish,
            // so it gets the same slide-out transition.
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_info_positivacao -> {
                mostrarInfoDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun mostrarInfoDialog() {
        // The message resource holds HTML markup, which is parsed into styled text before the
        // dialog is built.
        val texto = Html.fromHtml(getString(R.string.positivacao_info_mensagem))
        AlertDialog.Builder(this)
            .setTitle(R.string.positivacao_info_titulo)
            .setMessage(texto)
            .setPositiveButton(R.string.positivacao_info_fechar, null)
            .show()
    }

    override fun finish() {
        super.finish()
        // The transition is applied after super.finish, so every exit through finish, whether the
        // up arrow or a direct call, slides out to the right.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
    }
}

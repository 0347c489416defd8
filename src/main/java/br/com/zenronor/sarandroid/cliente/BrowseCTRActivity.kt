/*
 * Shows CTR items with summary totals, either for the Cliente passed in the intent or without a
 * client filter when none arrives. onCreate checks the session, binds the views, wires the chip
 * filter to CTRViewModel, collects its state while the activity is at least STARTED, and then asks
 * for a load. Every state emission goes through updateUI. It either shows the loading
 * placeholders, or fills in totals, colours and the list and reports any error once in a Snackbar.
 */
package br.com.zenronor.sarandroid.cliente

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.Util
import br.com.zenronor.sarandroid.consulta.ranking.setOnCheckedStateChangeListener
import br.com.zenronor.sarandroid.vo.Cliente
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch

class                                       BrowseCTRActivity : AppCompatActivity()
{

  private var                               clienteId: Int? = null
  private var                               showCliente: Boolean = true

  private lateinit var                      viewModel: CTRViewModel
  private lateinit var                      recyclerView: RecyclerView
  private lateinit var                      progressBar: View
  private lateinit var                      tvEmpty: View
  private lateinit var                      tvTotalReceber: TextView
  private lateinit var                      tvTotalVencido: TextView
  private lateinit var                      tvQtdVencidas: TextView
  private lateinit var                      chipGroup: ChipGroup


  override fun                              onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)
    // expirada has already started the splash and finished this activity, so returning here skips
    // all view setup.
    if (Sessao.expirada(this)) return

    // FLAG_SECURE blocks screenshots and hides the content in the recent-apps preview.
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    setContentView(R.layout.activity_browse_ctr_novo)

    // as? turns a missing extra or one of another type into null, which is treated the same as no
    // client.
    val cliente = intent.getSerializableExtra("CLIENTE") as? Cliente
    clienteId = cliente?.id
    // showCliente is true only when no Cliente came in the intent; it is passed to every
    // CTRAdapter built below.
    showCliente = (clienteId == null)

    setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
    supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      // The subtitle uses fantasia and falls back to razao when fantasia is null.
      if (cliente != null) subtitle = cliente.fantasia ?: cliente.razao
    }

    recyclerView = findViewById(R.id.recycler_ctr)
    progressBar = findViewById(R.id.progress_bar)
    tvEmpty = findViewById(R.id.tv_empty)
    tvTotalReceber = findViewById(R.id.tv_total_receber)
    tvTotalVencido = findViewById(R.id.tv_total_vencido)
    tvQtdVencidas = findViewById(R.id.tv_qtd_vencidas)
    chipGroup = findViewById(R.id.chip_group_filter)

    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

    // The first checked chip picks the filter; no checked chip or an unknown id means TODAS. The
    // lambda reads viewModel only when a chip changes, after the assignment below has run.
    chipGroup.setOnCheckedStateChangeListener { _, checkedIds ->
      val filter = when (checkedIds.firstOrNull()) {
        R.id.chip_vencidas  -> CTRFilter.VENCIDAS
        R.id.chip_a_vencer  -> CTRFilter.A_VENCER
        else                -> CTRFilter.TODAS
      }
      viewModel.setFilter(filter)
    }

    // Scoped to this activity, so the same CTRViewModel and its state survive configuration
    // changes.
    viewModel = ViewModelProvider(this).get(CTRViewModel::class.java)

    lifecycleScope.launch {
      // Collection stops when the activity drops below STARTED and starts again on return, so
      // updateUI never touches views while stopped.
      repeatOnLifecycle(Lifecycle.State.STARTED)
      {
        viewModel.state.collect { updateUI(it) }
      }
    }

    // Runs on every onCreate, including after recreation, with null when no client was given.
    viewModel.load(clienteId)
  }

  private fun                               updateUI(state: CTRState)
  {
    progressBar.visibility = if (state.isLoading) View.VISIBLE else View.GONE

    // durante o carregamento esconde a lista e mostra tracos nos totais
    if (state.isLoading)
    {
      recyclerView.visibility = View.GONE
      tvEmpty.visibility = View.GONE
      tvTotalReceber.text = "\u2014"
      tvTotalVencido.text = "\u2014"
      tvQtdVencidas.text = "\u2014"
      return
    }

    val error = state.error
    if (error != null) {
      // The message is shown once and clearError is called right after.
      Snackbar.make(recyclerView, error, Snackbar.LENGTH_LONG).show()
      viewModel.clearError()
    }

    // atualiza os totais; usa a cor de vencida quando ha valor ou titulo vencido

    val s = state.summary
    tvTotalReceber.text = Util.formataValorMonetario(s.totalReceber)
    tvTotalVencido.text = Util.formataValorMonetario(s.totalVencido)
    tvQtdVencidas.text = s.qtdVencidas.toString()

    val colorRed = ContextCompat.getColor(this, R.color.color_ctr_vencida)
    val colorGreen = ContextCompat.getColor(this, R.color.color_produto_destaque)
    // The 0.01 threshold absorbs rounding residue: a totalVencido of 0.004 stays green, while 0.02
    // turns red.
    tvTotalVencido.setTextColor(if (s.totalVencido > 0.01) colorRed else colorGreen)
    tvQtdVencidas.setTextColor(if (s.qtdVencidas > 0) colorRed else colorGreen)

    // lista adapter (painel fica visível sempre)

    if (state.filteredItems.isEmpty())
    {
      recyclerView.visibility = View.GONE
      tvEmpty.visibility = View.VISIBLE
    }
    else
    {
      tvEmpty.visibility = View.GONE
      recyclerView.visibility = View.VISIBLE
      // A new adapter is built from filteredItems on each non-loading emission.
      recyclerView.adapter = CTRAdapter(state.filteredItems, showCliente)
    }
  }

  override fun                              onOptionsItemSelected(item: MenuItem): Boolean = when {
    item.itemId == android.R.id.home -> { finish(); true }
    else                             -> super.onOptionsItemSelected(item)
  }


  /**
   * Overridden so every finish, including the Up button, plays the push-right slide.
   */
  override fun                              finish()
  {
    super.finish()
    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
  }

}

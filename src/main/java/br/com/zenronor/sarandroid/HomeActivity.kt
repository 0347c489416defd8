/*
 * Hosts the home screen: a drawer and a bottom bar that open the other screens, a floating button
 * that starts or resumes an order, and a dashboard of counts and currency values drawn from
 * HomeViewModel's dashboardState. onCreate binds every view and wires the listeners, then starts
 * collecting the state and asks the view model to load, using the company id saved in shared
 * preferences (-1 when none is saved). Each later onResume saves the active company id and reloads
 * the dashboard, and company changes from the selector sheet arrive through onCompanySelected. A
 * drawer choice is held until the drawer has closed and only then launched. A new order starts
 * with a client pick whose result builds the order kept in Global.pedido.
 */
package br.com.zenronor.sarandroid

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import br.com.zenronor.sarandroid.cliente.BrowseCTRActivity
import br.com.zenronor.sarandroid.cliente.BrowseClienteActivity
import br.com.zenronor.sarandroid.comunicacao.ComunicaActivity
import br.com.zenronor.sarandroid.consulta.pedido.ConsultaPedidosActivity
import br.com.zenronor.sarandroid.consulta.positivacao.PositivacaoActivity
import br.com.zenronor.sarandroid.consulta.ranking.RankingClientesActivity
import br.com.zenronor.sarandroid.pedido.BrowsePedidosActivity
import br.com.zenronor.sarandroid.pedido.RankingProdutosActivity
import br.com.zenronor.sarandroid.pedido.UpdatePedidoActivity
import br.com.zenronor.sarandroid.produto.BrowseProdutoActivity
import br.com.zenronor.sarandroid.uicomponents.CompanyChipSelector
import br.com.zenronor.sarandroid.vo.Cliente
import br.com.zenronor.sarandroid.vo.Empresa
import br.com.zenronor.sarandroid.vo.Pedido

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

/**
 * Acts as the listener that CompanySelectorBottomSheet reports a chosen company to; see
 * onCompanySelected.
 */
class HomeActivity : AppCompatActivity(), CompanySelectorBottomSheet.OnCompanySelectedListener {

    private lateinit var chipEmpresa: CompanyChipSelector
    private lateinit var textSaudacao: TextView
    private lateinit var textUltimaSinc: TextView
    private lateinit var chipData: Chip
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var fabNovoPedido: ExtendedFloatingActionButton
    /**
     * False until the first onResume has run, so the load already started in onCreate is not
     * repeated by that first resume.
     */
    private var initialLoadDone = false
    /**
     * Set by the drawer item listener and consumed, then cleared, in onDrawerClosed; null means
     * nothing is launched when the drawer closes.
     */
    private var pendingDrawerIntent: Intent? = null

    // KPI cards
    private lateinit var tvResumoPedidosHoje: TextView
    private lateinit var tvResumoValorHoje: TextView
    private lateinit var textMotivacional: TextView

    // Bloco Desempenho
    private lateinit var tvDesempFaturadoValue: TextView
    private lateinit var tvDesempFaturadoCaption: TextView
    private lateinit var tvDesempPositivacaoValue: TextView
    private lateinit var tvDesempPositivacaoCaption: TextView
    private lateinit var tvDesempTicketValue: TextView
    private lateinit var tvDesempTicketBadge: TextView
    private lateinit var tvDesempPipelineValue: TextView
    private lateinit var tvDesempPipelineCaption: TextView

    private lateinit var nestedScrollView: androidx.core.widget.NestedScrollView

    /**
     * Obtained in onCreate through ViewModelProvider, so the same instance survives configuration
     * changes; internal so updateDashboardUI's caller and the view model can be reached outside
     * this class within the module.
     */
    internal lateinit var viewModel: HomeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When Sessao.expirada reports true, onCreate stops here, before any layout, listener or
        // view model is set up.
        if (Sessao.expirada(this)) return
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_home)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Shown in the drawer as "v" followed by the versionName of the installed package.
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.text_version).text = "v$version"

        // --- Drawer ---
        drawerLayout = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.drawer_open, R.string.drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        // Brings the toolbar's hamburger icon in line with the drawer's current open or closed
        // state.
        toggle.syncState()

        val navView = findViewById<NavigationView>(R.id.nav_view)

        // Navega após o drawer fechar
        navView.setNavigationItemSelectedListener { menuItem ->
            pendingDrawerIntent = when (menuItem.itemId) {
                R.id.nav_drawer_comunicacao ->
                    Intent(this, ComunicaActivity::class.java)
                R.id.nav_drawer_config ->
                    Intent(this, ConfigActivity::class.java)
                R.id.nav_drawer_consulta_pedidos ->
                    Intent(this, ConsultaPedidosActivity::class.java)
                R.id.nav_drawer_ctr ->
                    Intent(this, BrowseCTRActivity::class.java)
                R.id.nav_drawer_historico ->
                    Intent(this, RankingProdutosActivity::class.java)
                R.id.nav_drawer_log_erro -> {
                    // intentCompartilhar can return null; the snackbar then reports that there is
                    // no log, and the null result leaves nothing to launch.
                    val intent = br.com.zenronor.sarandroid.CrashLogs.intentCompartilhar(this)
                    if (intent == null) Snackbar.make(nestedScrollView, R.string.log_erro_vazio, Snackbar.LENGTH_LONG).show()
                    intent  // pode ser null — tratado abaixo
                }
                R.id.nav_drawer_nova_empresa ->
                    Intent(this, ConfigActivity::class.java)
                        .putExtra("extra_nova_empresa", true)
                R.id.nav_drawer_positivacao ->
                    Intent(this, PositivacaoActivity::class.java)
                R.id.nav_drawer_produtos ->
                    Intent(this, BrowseProdutoActivity::class.java)
                R.id.nav_drawer_ranking_clientes ->
                    Intent(this, RankingClientesActivity::class.java)
                else -> null
            }
            drawerLayout.closeDrawer(GravityCompat.START)
            // Returning false keeps the tapped item from being shown as selected in the drawer.
            false
        }

        // Colore o item "Nova empresa" do drawer
        navView.menu.findItem(R.id.nav_drawer_nova_empresa)?.let { item ->
            val color = androidx.core.content.ContextCompat.getColor(this, R.color.color_drawer_nova_empresa)
            val spannable = android.text.SpannableString(item.title)
            spannable.setSpan(android.text.style.ForegroundColorSpan(color), 0, spannable.length, 0)
            item.title = spannable
        }

        findViewById<View>(R.id.nav_footer_jcs).setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            showJcsLinksSheet()
        }

        // --- Bottom Navigation ---
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottom_nav)
        // Marks Home as the selected tab before the listener is attached, so setting it does not
        // launch anything.
        bottomNav.selectedItemId = R.id.nav_home

        // Every tab other than Home opens its screen and returns false, so the Home tab stays
        // highlighted when the user comes back.
        bottomNav.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> true
                R.id.nav_clientes -> {
                    // BrowseClienteActivity.consulta is a shared flag read by that screen; true
                    // here for a plain browse, while iniciarNovoPedido sets it false before
                    // opening the same screen to pick a client.
                    BrowseClienteActivity.consulta = true
                    startActivity(Intent(this, BrowseClienteActivity::class.java))
                    false
                }
                R.id.nav_pedidos -> {
                    startActivity(Intent(this, BrowsePedidosActivity::class.java))
                    false
                }
                R.id.nav_comunica -> {
                    startActivity(
                        Intent(this, ComunicaActivity::class.java)
                            .putExtra("extra_auto_total", true)
                    )
                    false
                }
                else -> false
            }
        }

        // Reposiciona FAB/conteúdo sempre que a altura da barra inferior muda
        bottomNav.addOnLayoutChangeListener { _, left, top, right, bottom, _, oldTop, _, oldBottom ->
            val navLayoutHeight = bottom - top
            if (navLayoutHeight != oldBottom - oldTop) {
                ajustaEspacoBarraInferior(navLayoutHeight)
            }
        }

        // --- KPI cards do topo (hoje) ---
        tvResumoPedidosHoje = findViewById(R.id.tv_resumo_pedidos_value)
        tvResumoValorHoje = findViewById(R.id.tv_resumo_valor_value)
        // --- Bloco Desempenho (mês/pipeline) ---
        tvDesempFaturadoValue = findViewById(R.id.tv_desemp_faturado_value)
        tvDesempFaturadoCaption = findViewById(R.id.tv_desemp_faturado_caption)
        tvDesempPositivacaoValue = findViewById(R.id.tv_desemp_positivacao_value)
        tvDesempPositivacaoCaption = findViewById(R.id.tv_desemp_positivacao_caption)
        tvDesempTicketValue = findViewById(R.id.tv_desemp_ticket_value)
        tvDesempTicketBadge = findViewById(R.id.tv_desemp_ticket_badge)
        tvDesempPipelineValue = findViewById(R.id.tv_desemp_pipeline_value)
        tvDesempPipelineCaption = findViewById(R.id.tv_desemp_pipeline_caption)
        chipEmpresa = findViewById(R.id.chip_empresa)

        // Positivação abre a tela detalhada.
        findViewById<MaterialCardView>(R.id.kpi_card_positivacao).setOnClickListener {
            startActivity(Intent(this, PositivacaoActivity::class.java))
        }
        // Cards "pedidos hoje" / "valor hoje" / pipeline → Browse de pedidos.
        val abrirPedidos = View.OnClickListener {
            startActivity(Intent(this, BrowsePedidosActivity::class.java))
        }
        findViewById<MaterialCardView>(R.id.card_pedidos_hoje).setOnClickListener(abrirPedidos)
        findViewById<MaterialCardView>(R.id.card_valor_hoje).setOnClickListener(abrirPedidos)
        findViewById<MaterialCardView>(R.id.kpi_card_pipeline).setOnClickListener(abrirPedidos)

        // The same selector sheet opens from a tap on the chip body or on its close icon.
        val openSelector = { CompanySelectorBottomSheet.newInstance().show(supportFragmentManager, "company_selector") }
        chipEmpresa.setOnClickListener { openSelector() }
        chipEmpresa.setOnCloseIconClickListener { openSelector() }

        textSaudacao = findViewById(R.id.text_saudacao)
        textMotivacional = findViewById(R.id.text_motivacional)
        textUltimaSinc = findViewById(R.id.text_ultima_sinc)
        chipData = findViewById(R.id.chip_data)

        textMotivacional.text = getString(R.string.home_frase_motivacional)

        val today = LocalDate.now()
        // Starts the chip showing today's label.
        updateDateChip(today)

        // The picker always opens on the current date from Calendar, whatever date the chip shows.
        chipData.setOnClickListener {
            val calendar = Calendar.getInstance()
            DatePickerDialog(this,
                { _, year, month, day -> updateDateChip(LocalDate(year, month + 1, day)) },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        fabNovoPedido = findViewById(R.id.fab_novo_pedido)
        fabNovoPedido.setOnClickListener {
            val pedidoExistente = Global.pedido
            // An order still below STATUS_ENVIADO counts as in progress, so the user chooses
            // between continuing it in UpdatePedidoActivity and starting a new one, which replaces
            // Global.pedido after the client pick.
            if (pedidoExistente != null && pedidoExistente.status < Pedido.STATUS_ENVIADO) {
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.pedido_andamento_titulo)
                    .setMessage(R.string.pedido_andamento_msg)
                    .setPositiveButton(R.string.pedido_andamento_continuar) { _, _ ->
                        startActivity(Intent(this, UpdatePedidoActivity::class.java))
                    }
                    .setNegativeButton(R.string.pedido_andamento_novo) { _, _ ->
                        iniciarNovoPedido()
                    }
                    .show()
            } else {
                iniciarNovoPedido()
            }
        }

        nestedScrollView = findViewById(R.id.nested_scroll_view)
        // Shrinks the extended button while scrolling down and extends it while scrolling up; an
        // unchanged scrollY leaves it as it is.
        nestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            if (scrollY > oldScrollY) fabNovoPedido.shrink()
            else if (scrollY < oldScrollY) fabNovoPedido.extend()
        })

        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            // The button is hidden while the drawer is open and shown again when it closes.
            override fun onDrawerOpened(drawerView: View) = fabNovoPedido.hide()
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerClosed(drawerView: View) {
                fabNovoPedido.show()
                // Starts the activity chosen in the drawer, if any, and clears it so a later close
                // without a choice launches nothing.
                pendingDrawerIntent?.let { startActivity(it) }
                pendingDrawerIntent = null
            }
            override fun onDrawerStateChanged(newState: Int) {}
        })

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                } else {
                    // Disabling this callback before re-dispatching lets the default back handling
                    // run instead of looping back here. It is enabled again afterwards.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        // Collection is attached before initAndLoad so the states emitted by that load reach the
        // UI.
        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        observeDashboard()
        // Company id saved by onResume or onCompanySelected, or -1 when no company has been saved
        // yet.
        val empresaPref = getSharedPreferences("br.com.zenronor.sarandroid.prefs", MODE_PRIVATE)
            .getInt("pref_empresa_ativa_id", -1)
        viewModel.initAndLoad(empresaPref)
    }

    override fun onResume() {
        super.onResume()
        // Skipped on the first resume after onCreate, which has already started the load.
        if (initialLoadDone) {
            // Persiste a empresa ativa a cada onResume
            try {
                // Any exception while reading the active company or writing the preference is
                // swallowed, and the dashboard is still reloaded.
                val empresaId = br.com.zenronor.sarandroid.Global.getEmpresa().id
                getSharedPreferences("br.com.zenronor.sarandroid.prefs", MODE_PRIVATE)
                    .edit().putInt("pref_empresa_ativa_id", empresaId).apply()
            } catch (_: Exception) {}
            viewModel.loadDashboard()
        }
        // Set on every resume, so only the very first one is skipped.
        initialLoadDone = true
    }

    override fun onCompanySelected(empresa: Empresa) {
        // Saves the chosen company before telling the view model, so the next launch starts with
        // this company.
        getSharedPreferences("br.com.zenronor.sarandroid.prefs", MODE_PRIVATE)
            .edit()
            .putInt("pref_empresa_ativa_id", empresa.id)
            .apply()
        viewModel.onEmpresaChanged(empresa)
    }

    // Posiciona o FAB e o fim do conteúdo logo acima da barra de navegação inferior,
    // somando à altura da barra o espaço definido em espaco_fab_barra.
    private fun ajustaEspacoBarraInferior(alturaBarra: Int) {
        // Example: a bar 56 px tall with a gap of 16 px puts the button's bottom margin and the
        // content's bottom padding at 72 px.
        val gap = resources.getDimensionPixelSize(R.dimen.espaco_fab_barra)
        val alvo = alturaBarra + gap

        val fabParams = fabNovoPedido.layoutParams as android.view.ViewGroup.MarginLayoutParams
        // The layout params are only reassigned when the margin differs, which avoids a new layout
        // pass on each call.
        if (fabParams.bottomMargin != alvo) {
            fabParams.bottomMargin = alvo
            fabNovoPedido.layoutParams = fabParams
        }

        // Folga extra de rolagem no fim do conteúdo (padding inferior do container).
        val container = findViewById<View>(R.id.home_content)
        // The padding keeps the end of the scrolled content from staying hidden under the bar and
        // the button.
        if (container.paddingBottom != alvo) {
            container.setPadding(
                container.paddingLeft, container.paddingTop,
                container.paddingRight, alvo
            )
        }
    }

    private fun showJcsLinksSheet() {
        val sheet = com.google.android.material.bottomsheet.BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.bottom_sheet_jcs_links, null)
        // Each row of the sheet is tied to one web address opened with ACTION_VIEW.
        mapOf(
            R.id.row_jcs_site        to "https://www.vendor.example",
            R.id.row_jcs_insta_sar   to "https://www.instagram.com/sample.page1",
            R.id.row_jcs_insta_info  to "https://www.instagram.com/sample.page2",
            R.id.row_jcs_insta_sistemas to "https://www.instagram.com/sample.page3",
        ).forEach { (id, url) ->
            sheetView.findViewById<View>(id).setOnClickListener {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)))
                } catch (e: android.content.ActivityNotFoundException) {
                    // When no installed app can open the address, the address itself is shown in a
                    // snackbar instead.
                    Snackbar.make(drawerLayout, url, Snackbar.LENGTH_LONG).show()
                }
                // The sheet is dismissed whether or not the address could be opened.
                sheet.dismiss()
            }
        }
        sheet.setContentView(sheetView)
        sheet.show()
    }

    private fun iniciarNovoPedido() {
        // False puts BrowseClienteActivity in client-picking mode; its result comes back to
        // onActivityResult under REQUEST_NOVO_PEDIDO.
        BrowseClienteActivity.consulta = false
        startActivityForResult(Intent(this, BrowseClienteActivity::class.java), REQUEST_NOVO_PEDIDO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores results from other requests, cancelled picks and results without data.
        if (requestCode != REQUEST_NOVO_PEDIDO || resultCode != Activity.RESULT_OK || data == null) return
        // The picked client travels in the "RETURN" extra; anything that is not a Cliente ends the
        // handling quietly.
        val cliente = data.getSerializableExtra("RETURN") as? Cliente ?: return
        try {
            // Replaces any order held in Global.pedido with a new one for the picked client; a
            // failure while building it is passed to Util.sendError and no screen is opened.
            Global.pedido = Pedido(applicationContext)
            Global.pedido!!.setCliente(cliente)
            startActivity(Intent(this, UpdatePedidoActivity::class.java))
        } catch (e: Exception) {
            Util.sendError(this, e)
        }
    }

    // --- Dashboard ---

    private fun observeDashboard() {
        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED: it is cancelled on stop
            // and started again on the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.dashboardState.collect { state -> updateDashboardUI(state) }
            }
        }
    }

    /**
     * Fills the company chip, greeting, last-sync text and KPI cards from one state; isLoading is
     * checked before error, so a state carrying both shows placeholders and no snackbar.
     */
    internal fun updateDashboardUI(state: DashboardState) {
        // Chip compacto + nome + última sync
        val nome = state.empresaNome
        // A null company name means the company is not known yet, so the chip shows its loading
        // look; with exactly one company it uses the single-company look.
        if (nome != null) {
            if (state.empresaCount == 1) chipEmpresa.setSingleCompany(nome)
            else chipEmpresa.setDefault(nome)
        } else {
            chipEmpresa.setLoading()
        }

        // A null or blank representative name leaves the greeting as it was.
        state.representanteNome
            ?.takeIf { it.isNotBlank() }
            ?.let { textSaudacao.text = getString(R.string.home_saudacao, primeiroNome(it)) }

        textUltimaSinc.text = state.ultimaSincronizacao
            ?.let { getString(R.string.home_ultima_sinc, it) }
            ?: getString(R.string.home_nunca_sincronizado)

        val colorOrange = androidx.core.content.ContextCompat.getColor(this, R.color.color_orange)
        val colorGreen  = androidx.core.content.ContextCompat.getColor(this, R.color.color_green)
        val placeholder = "—"

        when {
            state.isLoading -> {
                tvResumoPedidosHoje.text = placeholder
                tvResumoValorHoje.text = placeholder
                tvDesempFaturadoValue.text = placeholder
                tvDesempFaturadoCaption.text = ""
                tvDesempPositivacaoValue.text = placeholder
                tvDesempPositivacaoCaption.text = ""
                tvDesempTicketValue.text = placeholder
                tvDesempTicketBadge.setTextColor(colorOrange)
                tvDesempPipelineValue.text = placeholder
                tvDesempPipelineCaption.text = ""
            }
            // The snackbar is shown and the error cleared in the view model before the cards are
            // reset to placeholders.
            state.error != null -> {
                Snackbar.make(
                    findViewById(R.id.coordinator_layout),
                    state.error, Snackbar.LENGTH_LONG
                ).show()
                viewModel.clearError()
                tvResumoPedidosHoje.text = placeholder
                tvResumoValorHoje.text = placeholder
                tvDesempFaturadoValue.text = placeholder
                tvDesempFaturadoCaption.text = ""
                tvDesempPositivacaoValue.text = placeholder
                tvDesempPositivacaoCaption.text = ""
                tvDesempTicketValue.text = placeholder
                tvDesempTicketBadge.setTextColor(colorOrange)
                tvDesempPipelineValue.text = placeholder
                tvDesempPipelineCaption.text = ""
            }
            else -> {
                // KPI do topo (hoje)
                tvResumoPedidosHoje.text = state.pedidosHoje.toString()
                tvResumoValorHoje.text = formatCurrency(state.valorHoje)

                // Bloco Desempenho
                if (state.faturadoMes != null) {
                    tvDesempFaturadoValue.text = formatCurrency(state.faturadoMes)
                    tvDesempFaturadoCaption.text = state.ultimaAtualizacao
                        ?.let { getString(R.string.card_faturado_atualizado_as, it) }
                        ?: getString(R.string.card_faturado_sem_dados)
                } else {
                    tvDesempFaturadoValue.text = placeholder
                    tvDesempFaturadoCaption.text = getString(R.string.card_faturado_sem_dados)
                }

                // The guard avoids dividing by zero; 30 positivados of 120 active clients give 30
                // * 100f / 120 = 25.0 for the percentage string.
                if (state.clientesAtivos > 0) {
                    val pct = state.positivados * 100f / state.clientesAtivos
                    tvDesempPositivacaoValue.text = getString(R.string.card_positivacao_valor, pct)
                    tvDesempPositivacaoCaption.text = getString(
                        R.string.card_positivacao_caption, state.positivados, state.clientesAtivos
                    )
                } else {
                    tvDesempPositivacaoValue.text = placeholder
                    tvDesempPositivacaoCaption.text = getString(R.string.card_positivacao_sem_dados)
                }

                // The badge turns green only when an average ticket exists and falls back to
                // orange otherwise, the same orange used while loading or on error.
                if (state.ticketMedio != null) {
                    tvDesempTicketValue.text = formatCurrency(state.ticketMedio)
                    tvDesempTicketBadge.setTextColor(colorGreen)
                } else {
                    tvDesempTicketValue.text = placeholder
                    tvDesempTicketBadge.setTextColor(colorOrange)
                }

                // Pending value and count are always shown in this branch, with no placeholder
                // case.
                tvDesempPipelineValue.text = formatCurrency(state.valorPendentes)
                tvDesempPipelineCaption.text =
                    getString(R.string.card_pipeline_kpi_caption, state.pedidosPendentes)
            }
        }
    }

    private fun updateDateChip(date: LocalDate) {
        // Today's date shows the fixed label; any other date is printed with day, the literal
        // "de", the short month name in pt-BR, a comma and the year.
        chipData.text = if (date == LocalDate.now()) {
            getString(R.string.home_data_hoje)
        } else {
            DateTimeFormat.forPattern("dd 'de' MMM', 'yyyy")
                .withLocale(Locale("pt", "BR"))
                .print(date)
        }
    }

    /**
     * Returns the first non-empty word with only its first letter in upper case: "  ABC  DEF"
     * gives "Abc"; if no word is non-empty the input comes back unchanged.
     */
    private fun primeiroNome(nome: String): String {
        val partes = nome.trim().split(" ")
        val primeiro = partes.firstOrNull { it.isNotEmpty() } ?: return nome
        return primeiro.first().uppercaseChar() +
               primeiro.drop(1).lowercase()
    }

    /**
     * Formats in Brazilian reais with pt-BR separators, so 1234.5 prints as "R$ 1.234,50".
     */
    private fun formatCurrency(value: BigDecimal): String =
        NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(value)

    companion object {
        // Request code that tags the client pick started by iniciarNovoPedido and checked in
        // onActivityResult.
        private const val REQUEST_NOVO_PEDIDO = 42
    }
}

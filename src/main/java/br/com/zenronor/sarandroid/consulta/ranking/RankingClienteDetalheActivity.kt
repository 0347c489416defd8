/*
 * Shows one customer's ranking detail for a chosen period window and lets the seller act on it.
 * onCreate reads the customer id and day count from the intent, wires the period chips and action
 * buttons, and starts collecting the view model's state and open-order event while the screen is
 * at least STARTED. Only then does it ask the view model to load. Each state emission goes through
 * updateUI, which empties the section container and rebuilds every section in reading order with
 * the secao, lista, linha, stats and vazio builders. The action methods read the customer from the
 * latest state, so they do nothing until a load has supplied one.
 */
package br.com.zenronor.sarandroid.consulta.ranking

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.Util
import br.com.zenronor.sarandroid.cliente.ClienteDetailActivity
import br.com.zenronor.sarandroid.database.ProdutoDB
import br.com.zenronor.sarandroid.pedido.UpdatePedidoActivity
import br.com.zenronor.sarandroid.produto.DetalhesProdutoActivity
import br.com.zenronor.sarandroid.vo.Cliente
import br.com.zenronor.sarandroid.vo.Pedido
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Detalhe do cliente aberto a partir da lista do ranking, na janela de período
 * de onde o vendedor veio. O estado vem do [RankingClienteDetalheViewModel].
 */
class RankingClienteDetalheActivity : AppCompatActivity() {

    /**
     * Holds the loaded state and the open-order event; obtained through ViewModelProvider, so it
     * survives a configuration change of this activity.
     */
    private lateinit var viewModel: RankingClienteDetalheViewModel

    /**
     * Parent of every section: updateUI empties it, the render methods append to it in call order,
     * and snackbars anchor to it.
     */
    private lateinit var layoutSecoes: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvAviso: TextView

    /**
     * Customer id from EXTRA_ID_CLIENTE; it is 0 when the extra is absent, and it is passed to
     * load unchanged.
     */
    private var idCliente: Int = 0
    /**
     * Window in days currently shown. It starts at 31, matching the default used when EXTRA_DIAS
     * is missing, and chip changes are compared against it so the same window is not reloaded.
     */
    private var diasSelecionado = 31

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the session check reports expiry, nothing below runs: no layout, no listeners and
        // no load.
        if (Sessao.expirada(this)) return
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_ranking_cliente_detalhe)

        idCliente = intent.getIntExtra(EXTRA_ID_CLIENTE, 0)
        diasSelecionado = intent.getIntExtra(EXTRA_DIAS, 31)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        layoutSecoes  = findViewById(R.id.layout_secoes)
        progressBar   = findViewById(R.id.progress_bar)
        tvAviso       = findViewById(R.id.tv_aviso_historico)

        viewModel = ViewModelProvider(this)[RankingClienteDetalheViewModel::class.java]

        // Período do cabeçalho.
        val chipGroup = findViewById<ChipGroup>(R.id.chip_group_periodo)
        // The initial chip is checked before the listener is attached, so it does not trigger a
        // load; the explicit load at the end of onCreate covers the first fetch.
        chipGroup.check(RankingUi.chipDosDias(diasSelecionado))
        // An empty selection leaves the listener with no change, and a chip that maps to the
        // current window is ignored. Only a move to a different window updates diasSelecionado and
        // reloads.
        chipGroup.setOnCheckedStateChangeListener { _, ids ->
            val dias = RankingUi.diasDoChip(ids.firstOrNull() ?: return@setOnCheckedStateChangeListener)
            if (dias != diasSelecionado) {
                diasSelecionado = dias
                viewModel.load(idCliente, dias)
            }
        }

        // Botões de ação.
        findViewById<MaterialButton>(R.id.btn_novo_pedido).setOnClickListener { novoPedido() }
        findViewById<MaterialButton>(R.id.btn_ficha).setOnClickListener { abrirFicha() }
        findViewById<MaterialButton>(R.id.btn_ligar).setOnClickListener { ligar() }
        findViewById<MaterialButton>(R.id.btn_whatsapp).setOnClickListener { whatsapp() }

        lifecycleScope.launch {
            // Both collectors stop when the activity drops below STARTED and start again on
            // return, at which point the state is collected and rendered again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.state.collect { updateUI(it) } }
                launch {
                    // Each event from the view model opens UpdatePedidoActivity; renderPedidos
                    // triggers it through openPedido.
                    viewModel.openPedidoEvent.collect {
                        startActivity(Intent(this@RankingClienteDetalheActivity, UpdatePedidoActivity::class.java))
                    }
                }
            }
        }

        // First load for the intent's customer and window; later loads come only from the chip
        // listener.
        viewModel.load(idCliente, diasSelecionado)
    }

    // region UI

    private fun updateUI(s: RankingClienteDetalheState) {
        // 1. Cabeçalho — nome + município na toolbar
        s.cliente?.let { c ->
            supportActionBar?.title = c.fantasia?.takeIf { it.isNotBlank() } ?: c.razao
            // Joins city name and state with "/", skipping null parts; for example, nome
            // "Campinas" and uf "SP" give "Campinas/SP". A null municipio clears the subtitle.
            supportActionBar?.subtitle = c.municipio?.let { m ->
                listOfNotNull(m.nome, m.uf).joinToString("/")
            }
        }

        // The error is shown once and then cleared in the view model, so the next state emission
        // does not repeat the same snackbar.
        s.error?.let {
            Snackbar.make(layoutSecoes, it, Snackbar.LENGTH_LONG).show()
            viewModel.clearError()
        }

        progressBar.visibility = if (s.isLoading) View.VISIBLE else View.GONE
        // While loading, the sections are hidden but left as they are; they are rebuilt only when
        // a non-loading state arrives.
        if (s.isLoading) { layoutSecoes.visibility = View.GONE; return }
        layoutSecoes.visibility = View.VISIBLE

        // 2. Aviso de histórico
        if (s.historicoParcial) {
            tvAviso.text = getString(R.string.rc_historico_parcial, RankingUi.data(s.historicoDesde))
            tvAviso.visibility = View.VISIBLE
        } else {
            tvAviso.visibility = View.GONE
        }

        // 3. Seções — ordem = ordem de leitura
        layoutSecoes.removeAllViews()
        // Each render call appends its section to layoutSecoes through secao, so this call order
        // is the on-screen order. A render that returns early, such as financeiro with no data,
        // leaves its section out.
        renderResumo(s)
        renderFinanceiro(s)
        renderProdutos(s)      // o quê ele compra
        renderParados(s)       // o que parou
        renderOportunidades(s) // o que ele ainda não leva
        renderMix(R.string.rc_det_mix_marca, s.mixMarca)
        renderMix(R.string.rc_det_mix_classe, s.mixClasse)
        renderPedidos(s)
    }

    /** Resumo: totais do período + onde está no ciclo. */
    private fun renderResumo(s: RankingClienteDetalheState) {
        val sec = secao(R.string.rc_det_resumo)
        stats(sec.conteudo, arrayOf(
            getString(R.string.rc_det_total)  to Util.formataValorMonetario(s.total),
            getString(R.string.rc_det_pedidos) to s.qtdPedidos.toString(),
            getString(R.string.rc_det_ticket) to Util.formataValorMonetario(s.ticketMedio),
        ))
        // Cycle rows appear only when the state carries cycle data. The last-order row needs both
        // the date and the day count; otherwise it shows a dash.
        s.ciclo?.let { c ->
            linha(sec.conteudo, getString(R.string.rc_det_ultimo_pedido), null,
                if (c.ultimaCompra != null && c.diasSemComprar != null)
                    getString(R.string.rc_det_ultimo_pedido_valor, c.diasSemComprar, RankingUi.data(c.ultimaCompra))
                else "—")
            linha(sec.conteudo, getString(R.string.rc_det_ciclo), null,
                c.cicloDias?.let { getString(R.string.rc_det_ciclo_valor, it) }
                    ?: getString(R.string.rc_det_ciclo_sem))
            c.proximaPrevista?.let { prev ->
                val atrasoDias = if (c.diasSemComprar != null && c.cicloDias != null)
                    c.diasSemComprar - c.cicloDias else null
                // Atraso positivo: a previsão já passou do esperado.
                if (atrasoDias != null) {
                    linha(sec.conteudo, getString(R.string.rc_det_proximo), null,
                        if (atrasoDias > 0)
                            getString(R.string.rc_det_proximo_atrasado, RankingUi.data(prev), atrasoDias)
                        else RankingUi.data(prev),
                        if (atrasoDias > 0) R.color.color_orange else null)
                }
            }
            linha(sec.conteudo, getString(R.string.rc_det_situacao), null,
                getString(RankingUi.situacaoLabel(c.situacao)), RankingUi.situacaoCor(c.situacao))
        }
        // Compra no período anterior equivalente.
        val (comparacao, cor) = when {
            // A null previous total means there is nothing to compare. Zero or negative means the
            // customer is new to this window, which also keeps the division below from dividing by
            // zero.
            s.totalAnterior == null -> getString(R.string.rc_det_comparacao_sem) to null
            s.totalAnterior <= 0 -> getString(R.string.rc_det_comparacao_novo) to null
            else -> {
                // Percentage change against the previous period. For example, a total of 1500
                // after 1000 gives +50% in green, and 800 after 1000 gives -20% in red; the
                // previous total follows in brackets.
                val pct = (s.total - s.totalAnterior) / s.totalAnterior * 100
                // The sign comes from pct and the number from abs(pct), so "%.0f" rounds only the
                // magnitude; a pct of -0.4 shows as "-0%".
                val sinal = if (pct >= 0) "+" else "-"
                "$sinal${"%.0f".format(abs(pct))}% (${Util.formataValorMonetario(s.totalAnterior)})" to
                    if (pct >= 0) R.color.color_green else R.color.color_red
            }
        }
        linha(sec.conteudo, getString(R.string.rc_det_comparacao), null, comparacao, cor)
    }

    /** Financeiro — só a situação. */
    private fun renderFinanceiro(s: RankingClienteDetalheState) {
        // With no financial data, the whole financial section is left out.
        val f = s.financeiro ?: return
        val sec = secao(R.string.rc_det_financeiro)
        // stats colours only the second cell, which here is the overdue amount, and colours it red
        // only when something is overdue.
        stats(sec.conteudo, arrayOf(
            getString(R.string.rc_det_aberto)    to Util.formataValorMonetario(f.aberto),
            getString(R.string.rc_det_vencido)   to Util.formataValorMonetario(f.vencido),
            getString(R.string.rc_det_a_vencer)  to Util.formataValorMonetario(f.aVencer),
        ), colorValor = if (f.vencido > 0) R.color.color_red else null)

        // Overdue titles show their count and longest delay in red; with none, the no-overdue text
        // shows in green.
        linha(sec.conteudo, getString(R.string.rc_det_maior_atraso), null,
            if (f.qtdVencidos > 0)
                getString(R.string.rc_det_maior_atraso_valor, f.qtdVencidos, f.maxDiasAtraso)
            else getString(R.string.rc_det_sem_vencidos),
            if (f.qtdVencidos > 0) R.color.color_red else R.color.color_green)

        // Limite de crédito do cadastro (0 = não informado, esconde a linha).
        val limite = s.cliente?.limiteCredito ?: 0.0
        if (limite > 0) {
            // Available credit is the limit minus the open amount; for example, a limit of 5000
            // with 6200 open gives -1200, shown in red.
            val disponivel = limite - f.aberto
            linha(sec.conteudo, getString(R.string.rc_det_limite), null,
                getString(R.string.rc_det_limite_valor,
                    Util.formataValorMonetario(limite), Util.formataValorMonetario(disponivel)),
                if (disponivel < 0) R.color.color_red else null)
        }
    }

    /** O quê ele compra no período. */
    private fun renderProdutos(s: RankingClienteDetalheState) {
        val sec = secao(R.string.rc_det_produtos)
        // Orders with no item rows get a different empty text from having no orders at all.
        if (s.produtos.isEmpty()) {
            vazio(sec.conteudo,
                if (s.qtdPedidos > 0) R.string.rc_det_produtos_sem_itens else R.string.rc_det_nada)
            return
        }
        // Tapping a product opens its detail through abrirProduto; a null unit becomes an empty
        // string in the subtitle.
        lista(sec, s.produtos) { container, p ->
            linha(container, p.nome,
                getString(R.string.rc_det_produto_linha, RankingUi.qtd(p.qtd), p.unidade ?: "",
                    p.qtdPedidos, RankingUi.data(p.ultimaCompra)),
                Util.formataValorMonetario(p.valor),
                onClick = { abrirProduto(p.idErp) })
        }
    }

    /** O que parou de comprar. */
    private fun renderParados(s: RankingClienteDetalheState) {
        // The help text includes the view model's day threshold for calling a product stopped.
        val sec = secao(R.string.rc_det_parou,
            getString(R.string.rc_det_parou_ajuda, s.limiarParadoDias))
        if (s.parados.isEmpty()) {
            vazio(sec.conteudo, R.string.rc_det_parou_nada)
            return
        }
        lista(sec, s.parados) { container, p ->
            linha(container, p.produto.nome,
                getString(R.string.rc_det_parou_linha, p.diasSemComprar, p.produto.qtdPedidos),
                Util.formataValorMonetario(p.produto.valor),
                R.color.color_orange,
                onClick = { abrirProduto(p.produto.idErp) })
        }
    }

    /** O que ele ainda não leva — venda cruzada. */
    private fun renderOportunidades(s: RankingClienteDetalheState) {
        // Unlike products and stopped items, an empty opportunity list adds no section at all.
        if (s.oportunidades.isEmpty()) return
        val sec = secao(R.string.rc_det_oportunidades, getString(R.string.rc_det_oportunidades_ajuda))
        lista(sec, s.oportunidades) { container, o ->
            linha(container, o.nome,
                getString(R.string.rc_det_oportunidade_linha, o.qtdClientes),
                o.unidade ?: "",
                onClick = { abrirProduto(o.idErp) })
        }
    }

    private fun renderMix(tituloRes: Int, grupos: List<RankingClientesDB.GrupoRow>) {
        if (grupos.isEmpty()) return
        // Each group's share is its value over the sum of all groups; for example, 300 and 100
        // give 75% and 25%. A zero or negative sum shows 0% on every row.
        val total = grupos.sumOf { it.valor }
        lista(secao(tituloRes), grupos) { container, g ->
            val pct = if (total > 0) g.valor / total * 100 else 0.0
            linha(container, g.nome, Util.formataValorMonetario(g.valor), "${"%.0f".format(pct)}%")
        }
    }

    private fun renderPedidos(s: RankingClienteDetalheState) {
        val sec = secao(R.string.rc_det_pedidos_lista)
        if (s.pedidos.isEmpty()) {
            vazio(sec.conteudo, R.string.rc_det_nada)
            return
        }
        // The order status indexes this string array; a status outside its range shows "?".
        val statusLabels = resources.getStringArray(R.array.status_pedido)
        // Tapping an order asks the view model to open it, and the screen change comes back
        // through openPedidoEvent.
        lista(sec, s.pedidos) { container, p ->
            linha(container,
                getString(R.string.rc_det_pedido_titulo, p.numero),
                "${RankingUi.data(p.data)} · ${statusLabels.getOrElse(p.status) { "?" }}",
                Util.formataValorMonetario(p.total),
                onClick = { viewModel.openPedido(p.idPedidoConsulta) })
        }
    }

    // endregion

    // region Construtores de seção/linha

    private class Secao(val conteudo: LinearLayout, val btnVerTodos: MaterialButton)

    /** Prévia com [LIMITE_LISTA] itens + "ver todos". */
    private fun <T> lista(sec: Secao, items: List<T>, bind: (LinearLayout, T) -> Unit) {
        /**
         * Refills the section with either the first LIMITE_LISTA items or the whole list. With 8
         * items, it shows 5 and a button with the see-all text for 8; each tap rebinds the
         * listener with the opposite flag, so the list toggles.
         */
        fun preencher(verTodos: Boolean) {
            sec.conteudo.removeAllViews()
            for (item in if (verTodos) items else items.take(LIMITE_LISTA)) bind(sec.conteudo, item)
            // With LIMITE_LISTA items or fewer, the button is not touched and keeps the visibility
            // set in the inflated layout.
            if (items.size > LIMITE_LISTA) {
                sec.btnVerTodos.visibility = View.VISIBLE
                sec.btnVerTodos.text = if (verTodos) getString(R.string.rc_det_ver_menos)
                    else getString(R.string.rc_det_ver_todos, items.size)
                sec.btnVerTodos.setOnClickListener { preencher(!verTodos) }
            }
        }
        preencher(false)
    }

    /**
     * Inflates a section without attaching it, then appends it to layoutSecoes, so sections appear
     * in the order this is called. A null help text leaves the help view as the layout defines it.
     */
    private fun secao(tituloRes: Int, ajuda: String? = null): Secao {
        val section = LayoutInflater.from(this)
            .inflate(R.layout.view_rc_secao, layoutSecoes, false)
        section.findViewById<TextView>(R.id.tv_secao_titulo).setText(tituloRes)
        if (ajuda != null) {
            section.findViewById<TextView>(R.id.tv_secao_ajuda).apply {
                text = ajuda
                visibility = View.VISIBLE
            }
        }
        layoutSecoes.addView(section)
        return Secao(
            section.findViewById(R.id.layout_secao_conteudo),
            section.findViewById(R.id.btn_ver_todos)
        )
    }

    /**
     * Builds one row from a title, an optional subtitle, a value with an optional colour resource
     * and an optional tap action, and appends it to the container.
     */
    private fun linha(container: LinearLayout, titulo: String, sub: String?, valor: String,
                      colorValor: Int? = null, onClick: (() -> Unit)? = null) {
        val item = LayoutInflater.from(this)
            .inflate(R.layout.item_ranking_linha, container, false)

        item.findViewById<TextView>(R.id.tv_linha_titulo).text = titulo

        // A null or blank subtitle leaves the subtitle view as the layout defines it.
        if (!sub.isNullOrBlank()) {
            item.findViewById<TextView>(R.id.tv_linha_sub).apply {
                text = sub
                visibility = View.VISIBLE
            }
        }

        val tvValor = item.findViewById<TextView>(R.id.tv_linha_valor)
        tvValor.text = valor
        colorValor?.let { tvValor.setTextColor(ContextCompat.getColor(tvValor.context, it)) }

        // Only rows with an action keep the layout's background; the others have it removed.
        if (onClick != null) {
            item.setOnClickListener { onClick() }
        } else {
            item.background = null
        }

        container.addView(item)
    }

    /** Totais lado a lado; a cor opcional vale para o segundo valor. */
    private fun stats(container: LinearLayout, itens: Array<Pair<String, String>>,
                      colorValor: Int? = null) {
        // Cells go into one horizontal row in array order, and index 1 is the only one that
        // receives colorValor.
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        itens.forEachIndexed { i, (label, value) ->
            val cell = LayoutInflater.from(this).inflate(R.layout.view_rc_stat, row, false)
            cell.findViewById<TextView>(R.id.tv_stat_label).text = label
            cell.findViewById<TextView>(R.id.tv_stat_valor).apply {
                text = value
                if (i == 1) colorValor?.let { setTextColor(ContextCompat.getColor(context, it)) }
            }
            row.addView(cell)
        }
        container.addView(row)
    }

    /**
     * Adds a muted message in place of a list. setPadding takes pixels, and textSize 13f is in sp.
     */
    private fun vazio(container: LinearLayout, textoRes: Int) {
        container.addView(TextView(this).apply {
            setText(textoRes)
            setTextColor(ContextCompat.getColor(context, R.color.color_on_surface_60))
            textSize = 13f
            setPadding(0, 4, 0, 12)
        })
    }

    // endregion

    // region Ações

    private fun cliente() = viewModel.state.value.cliente

    /**
     * Does nothing until the state holds a customer. A draft in Global.pedido below STATUS_ENVIADO
     * triggers a prompt: continue keeps it and opens the editor, while new replaces it with an
     * order for this customer.
     */
    private fun novoPedido() {
        val c = cliente() ?: return
        val pedidoEmAberto = Global.pedido
        // Pedido em edição (status < 2) só é substituído após confirmação.
        if (pedidoEmAberto != null && pedidoEmAberto.status < Pedido.STATUS_ENVIADO) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.pedido_andamento_titulo)
                .setMessage(R.string.pedido_andamento_msg)
                .setPositiveButton(R.string.pedido_andamento_continuar) { _, _ ->
                    startActivity(Intent(this, UpdatePedidoActivity::class.java))
                }
                .setNegativeButton(R.string.pedido_andamento_novo) { _, _ -> iniciarPedido(c) }
                .show()
        } else {
            iniciarPedido(c)
        }
    }

    /**
     * Replaces the global order with a new one for this customer and opens the editor; an
     * exception at any step is passed to Util.sendError.
     */
    private fun iniciarPedido(cli: Cliente) {
        try {
            Global.pedido = Pedido(applicationContext)
            Global.pedido!!.cliente = cli
            startActivity(Intent(this, UpdatePedidoActivity::class.java))
        } catch (e: Exception) {
            Util.sendError(this, e)
        }
    }

    /**
     * Passes the whole customer object as the "CLIENTE" extra.
     */
    private fun abrirFicha() {
        val c = cliente() ?: return
        startActivity(
            Intent(this, ClienteDetailActivity::class.java)
                .putExtra("CLIENTE", c)
        )
    }

    /**
     * Returns the area code and number, or null. With no customer it returns null without a
     * message; a blank phone also shows a snackbar. A missing or blank area code becomes an empty
     * string.
     */
    private fun telefone(): Pair<String, String>? {
        val c = cliente() ?: return null
        val fone = c.telefone?.takeIf { it.isNotBlank() }
        if (fone == null) {
            Snackbar.make(layoutSecoes, R.string.rc_det_sem_telefone, Snackbar.LENGTH_SHORT).show()
            return null
        }
        return (c.ddd?.takeIf { it.isNotBlank() } ?: "") to fone
    }

    private fun ligar() {
        val (ddd, fone) = telefone() ?: return
        // Keeps only digits; for example, ddd "(11)" and fone "9 1234-5678" give 11912345678,
        // which ACTION_DIAL only prefills in the dialer.
        val numero = "$ddd$fone".replace("[^0-9]".toRegex(), "")
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$numero")))
    }

    private fun whatsapp() {
        val (ddd, fone) = telefone() ?: return
        // Prepends 55 before stripping, so the same input gives 5511912345678 in the link.
        val numero = "55$ddd$fone".replace("[^0-9]".toRegex(), "")
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=$numero")))
    }

    private fun abrirProduto(idErp: Int) {
        // The lookup runs on the IO dispatcher and is limited to the current company's id. A
        // failed query becomes null, and nothing opens.
        lifecycleScope.launch {
            val produto = withContext(Dispatchers.IO) {
                try {
                    ProdutoDB().select(applicationContext,
                        "A.id_erp = $idErp AND A.id_empresa = ${Global.getEmpresa().id}", null, null)
                } catch (e: Exception) {
                    null
                }
            }
            produto?.let {
                startActivity(
                    Intent(this@RankingClienteDetalheActivity, DetalhesProdutoActivity::class.java)
                        .putExtra("PRODUTO", it)
                )
            }
        }
    }

    // endregion

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every finish, including the one from the up arrow, plays the slide-right transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
    }

    companion object {
        /**
         * Intent keys that callers use for the customer id and the window in days.
         */
        const val EXTRA_ID_CLIENTE = "extra_id_cliente"
        const val EXTRA_DIAS = "extra_dias"

        /** Acima disso a seção vira prévia com "ver todos". */
        private const val LIMITE_LISTA = 5
    }
}

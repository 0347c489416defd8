/*
 * Shows the details of a Produto received in the intent extra "PRODUTO". onCreate checks the
 * session, reads the product and sets up the toolbar. It then runs two fill steps. populateViews
 * sets the text fields, optional rows and chips right away from the Produto. loadAndPopulatePrecos
 * reads the price lists (pautas) from the local database on an IO thread, then builds the price
 * rows on the main thread. If the query fails or finds no pautas, the product's own three prices
 * are shown as a single entry.
 */
package br.com.zenronor.sarandroid.produto

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.Util
import br.com.zenronor.sarandroid.database.DatabaseHelper
import br.com.zenronor.sarandroid.vo.Produto
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetalhesProdutoActivity : AppCompatActivity() {

    /**
     * One price-list row, whose three prices the query has already resolved: the pauta-specific
     * price, else the product's own price, else 0.
     */
    private data class PautaPreco(
        val numero: String,
        val descricao: String,
        val v1: Double,
        val v2: Double,
        val v3: Double
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * When the session check reports expired, the method stops before any layout is inflated
         * or filled.
         */
        if (Sessao.expirada(this)) return
        setContentView(R.layout.activity_detalhes_produto)

        /**
         * A missing extra, or one that is not a Produto, closes the screen, and return keeps the
         * rest of onCreate from touching views.
         */
        val produto = intent.getSerializableExtra("PRODUTO") as? Produto ?: run {
            finish()
            return
        }

        // Toolbar com título do produto e botão back
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = produto.codigo
            // The unit becomes the subtitle only when it is not blank and not the literal text
            // "null". The same filter is applied to unit, reference and brand below.
            produto.unidade?.takeIf { it.isNotBlank() && it != "null" }?.let {
                subtitle = it
            }
        }

        populateViews(produto)
        /**
         * Prices are filled after the other fields because they load asynchronously, so this
         * section appears a moment later.
         */
        loadAndPopulatePrecos(produto)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every finish, including the toolbar back arrow, plays the push_right animations.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
    }

    private fun populateViews(produto: Produto) {
        // Nome completo
        findViewById<TextView>(R.id.tvNome).text = produto.descrDet.orEmpty()

        // Linha de identificação: código primário, un. secundária
        findViewById<TextView>(R.id.tvCodigoUnidade).text = produto.codigo.orEmpty()
        // un is reused below to suffix the stock quantity.
        val un = produto.unidade?.takeIf { it.isNotBlank() && it != "null" }
        findViewById<TextView>(R.id.tvUnidade).apply {
            if (un != null) { text = "Un.: $un"; visibility = View.VISIBLE }
        }

        // Ref + Marca
        val ref = produto.referencia?.takeIf { it.isNotBlank() && it != "null" }
        findViewById<TextView>(R.id.tvRefMarca).apply {
            if (ref != null) { text = "Ref: $ref"; visibility = View.VISIBLE }
        }
        val marca = produto.marca?.takeIf { it.isNotBlank() && it != "null" }
        findViewById<TextView>(R.id.tvMarca).apply {
            if (marca != null) { text = "Marca: $marca"; visibility = View.VISIBLE }
        }

        // Chips
        val chipGroup = findViewById<ChipGroup>(R.id.chipGroup)

        // Only classes A, B and C get a chip: A is green, B orange and C red. Any other value adds
        // no chip.
        produto.classe?.takeIf { it.isNotBlank() && it in listOf("A", "B", "C") }?.also { cls ->
            val colorRes = when (cls) { "A" -> R.color.color_green; "B" -> R.color.color_orange; else -> R.color.color_red }
            chipGroup.addView(buildChip("Classe $cls", colorRes))
        }

        if (produto.isPrecoPromocional) {
            chipGroup.addView(buildChip(getString(R.string.detalhes_produto_chip_promo), R.color.color_green))
        }

        // Estoque, volume, lote, peso e desconto máximo
        val estoqueLabel = Util.formataValor2(produto.qtdEstoque)
        // Shows the formatted stock followed by a space and the unit, or the number alone when
        // there is no unit.
        findViewById<TextView>(R.id.tvEstoque).text =
            if (un.isNullOrBlank()) estoqueLabel else "$estoqueLabel $un"
        findViewById<TextView>(R.id.tvVolume).text = Util.formataValor2(produto.qtdVolume)

        // The lot row is made visible only for multiples above 1. The weight, maximum discount and
        // IPI rows likewise appear only for positive values.
        if (produto.qtdLoteMultiploVenda > 1) {
            findViewById<TextView>(R.id.tvLote).text = Util.formataValor2(produto.qtdLoteMultiploVenda)
            findViewById<LinearLayout>(R.id.rowLote).visibility = View.VISIBLE
        }
        if (produto.peso > 0) {
            findViewById<TextView>(R.id.tvPeso).text = Util.formataValor2(produto.peso) + " kg"
            findViewById<LinearLayout>(R.id.rowPeso).visibility = View.VISIBLE
        }
        if (produto.descMax > 0) {
            findViewById<TextView>(R.id.tvDescMax).text = Util.formataValor2(produto.descMax) + "%"
            findViewById<LinearLayout>(R.id.rowDescMax).visibility = View.VISIBLE
        }

        // Fiscal & Comissão
        if (produto.aliqIpi > 0) {
            findViewById<TextView>(R.id.tvIpi).text = Util.formataValor2(produto.aliqIpi) + "%"
            findViewById<LinearLayout>(R.id.rowIpi).visibility = View.VISIBLE
        }
        val comissao = produto.txComissao
        // A zero or negative commission shows an em dash instead of a percentage.
        findViewById<TextView>(R.id.tvComissao).text =
            if (comissao > 0) Util.formataValor2(comissao) + "%" else "—"

        // Atualização
        findViewById<TextView>(R.id.tvAtualizacao).text =
            produto.dtAtual?.let { Util.formatDate(it) } ?: "—"
    }

    private fun loadAndPopulatePrecos(produto: Produto) {
        // The coroutine is tied to the activity's lifecycle, so it is cancelled on destroy and
        // never fills views afterwards. withContext keeps the database work off the main thread,
        // and populatePrecosSection runs back on the main dispatcher.
        lifecycleScope.launch {
            val pautas = withContext(Dispatchers.IO) { queryPautasPreco(produto) }
            populatePrecosSection(pautas, produto)
        }
    }

    private fun queryPautasPreco(produto: Produto): List<PautaPreco> {
        val result = mutableListOf<PautaPreco>()
        // Any exception, including one from Global.getEmpresa or the query, is swallowed and the
        // rows read so far are returned. An empty result makes the screen fall back to the
        // product's own prices.
        try {
            val empresaId = Global.getEmpresa().id
            val helper = DatabaseHelper(applicationContext)
            val db = helper.readableDatabase
            try {
                // Returns one row per active pauta of the current empresa. The CROSS JOIN attaches
                // the product's own prices as defaults, and the LEFT JOIN finds the pauta-specific
                // price by idErp. For example, a pauta with no pauta_produto row and a product
                // valor1 of 10 gives v1 = 10. If no produto row matches the id, the cross join
                // yields nothing. Ordering casts numero to an integer, so "2" sorts before "10".
                val cursor = db.rawQuery(
                    """
                    SELECT p.numero, p.descricao,
                           coalesce(pp.valor1, prod.valor1, 0),
                           coalesce(pp.valor2, prod.valor2, 0),
                           coalesce(pp.valor3, prod.valor3, 0)
                    FROM pauta p
                    CROSS JOIN (SELECT valor1, valor2, valor3 FROM produto WHERE id_produto = ${produto.id}) prod
                    LEFT JOIN pauta_produto pp ON (pp.id_pauta = p.id_pauta AND pp.id_produto_erp = ${produto.idErp})
                    WHERE p.id_empresa = $empresaId
                      AND p.ativo = 1
                    ORDER BY CAST(p.numero AS INTEGER)
                    """.trimIndent(),
                    null
                )
                while (cursor.moveToNext()) {
                    result.add(PautaPreco(
                        numero    = cursor.getString(0) ?: "",
                        descricao = cursor.getString(1) ?: "",
                        v1        = cursor.getDouble(2),
                        v2        = cursor.getDouble(3),
                        v3        = cursor.getDouble(4)
                    ))
                }
                cursor.close()
            } finally {
                // The finally block closes the database and helper even when reading the cursor
                // throws.
                db.close()
                helper.close()
            }
        } catch (_: Exception) { }
        return result
    }

    private fun populatePrecosSection(pautas: List<PautaPreco>, produto: Produto) {
        val container = findViewById<LinearLayout>(R.id.llPrecosContainer)
        // Clearing first leaves the container with only the rows built here.
        container.removeAllViews()
        val ctx = this

        // Atributo de cor do tema usado no valor principal
        val colorDestaque = resolveThemeColor(R.attr.colorPrimary)
        val colorMuted   = ContextCompat.getColor(ctx, R.color.color_text_muted)
        val colorDivider = ContextCompat.getColor(ctx, R.color.color_on_surface_40)
        val dp       = resources.displayMetrics.density
        // Converts dp to pixels, rounding by adding 0.5. At density 2.0, 1dp gives 2px and 8dp
        // gives 16px.
        val divH     = (1 * dp + 0.5f).toInt()
        val padBot   = (8 * dp + 0.5f).toInt()

        // Sem pautas: exibe os preços do próprio produto
        val displayPautas = pautas.ifEmpty {
            listOf(PautaPreco("", "", produto.valor1, produto.valor2, produto.valor3))
        }
        // With a single entry the main price is drawn at 18sp instead of 15sp.
        val singlePauta = displayPautas.size == 1

        displayPautas.forEachIndexed { idx, pp ->
            // Divisor entre pautas
            if (idx > 0) {
                container.addView(View(ctx).apply {
                    setBackgroundColor(colorDivider)
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, divH).also {
                    it.topMargin    = 0
                    it.bottomMargin = 0
                })
            }

            // Linha: [Nome da Tabela (weight)] [Preço 1]
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity     = Gravity.CENTER_VERTICAL
                // The first row gets 4dp of top padding and later rows get 8dp. Every row gets 8dp
                // at the bottom.
                setPadding(0, if (idx == 0) (4 * dp + 0.5f).toInt() else padBot, 0, padBot)
            }

            // With numero "1" and descricao "Varejo" the label is "1 — Varejo". With only one part
            // present, that part is the label. With neither, the label is "Preço".
            val label = buildString {
                if (pp.numero.isNotBlank()) append(pp.numero)
                if (pp.numero.isNotBlank() && pp.descricao.isNotBlank()) append(" — ")
                if (pp.descricao.isNotBlank()) append(pp.descricao)
            }.ifEmpty { "Preço" }

            row.addView(TextView(ctx).apply {
                text     = label
                textSize = 14f
                setTextColor(colorMuted)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            row.addView(TextView(ctx).apply {
                text     = Util.formataValorMonetario(pp.v1)
                textSize = if (singlePauta) 18f else 15f
                setTypeface(null, Typeface.BOLD)
                setTextColor(colorDestaque)
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))

            container.addView(row)

            // Preço 2 — sub-linha se diferente do Preço 1
            if (pp.v2 > 0 && pp.v2 != pp.v1) {
                addSubPrecoRow(container, "Preço 2", pp.v2, colorMuted, padBot)
            }
            // Preço 3 — sub-linha se diferente do Preço 1 e do Preço 2
            if (pp.v3 > 0 && pp.v3 != pp.v1 && pp.v3 != pp.v2) {
                addSubPrecoRow(container, "Preço 3", pp.v3, colorMuted, padBot)
            }
        }
    }

    /**
     * Appends a smaller, muted 12sp row with the same label/value split. Because it is called
     * right after the main row, the row sits under its own pauta.
     */
    private fun addSubPrecoRow(
        container: LinearLayout, label: String, valor: Double,
        colorMuted: Int, paddingBottom: Int
    ) {
        val ctx = this
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, paddingBottom)
        }
        row.addView(TextView(ctx).apply {
            text = label; textSize = 12f; setTextColor(colorMuted)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(TextView(ctx).apply {
            text = Util.formataValorMonetario(valor); textSize = 12f; setTextColor(colorMuted)
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        container.addView(row)
    }

    /**
     * Returns tv.data, which holds the color value when the attribute resolves to a plain color.
     * The true argument makes resolveAttribute follow references to reach that value.
     */
    private fun resolveThemeColor(attr: Int): Int {
        val tv = TypedValue()
        theme.resolveAttribute(attr, tv, true)
        return tv.data
    }

    /**
     * Builds a display-only chip with the given background color and white text. Turning off
     * clickable and focusable keeps it from reacting to touch or focus.
     */
    private fun buildChip(text: String, colorRes: Int): Chip =
        Chip(this).apply {
            this.text = text
            setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this@DetalhesProdutoActivity, colorRes)))
            setTextColor(ContextCompat.getColor(this@DetalhesProdutoActivity, R.color.color_white))
            isClickable  = false
            isFocusable  = false
        }
}

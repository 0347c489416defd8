/*
 * Maps ranking enums and values to Android string and color resources and display text for the
 * screen and the list adapter. It also converts between the period chips and day counts.
 * chipDosDias and diasDoChip agree for 90, 180 and 365. Any other day count selects chip_1m, which
 * maps back to 31. The ChipGroup extension turns the single-id check callback into one that
 * receives the group's list of checked chip ids.
 */
package br.com.zenronor.sarandroid.consulta.ranking

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import br.com.zenronor.sarandroid.R
import com.google.android.material.chip.ChipGroup
import kotlin.math.floor
import org.joda.time.LocalDate

/** Cores/labels compartilhados entre a tela e o adapter da lista. */
object RankingUi {
    /** Pinta o fundo do chip com a cor indicada, com cantos arredondados. */
    fun pill(tv: TextView, @ColorRes colorRes: Int) {
        val ctx = tv.context
        tv.background = GradientDrawable().apply {
            // cornerRadius is in pixels, so the 50 is scaled by screen density; at a density of 2
            // it becomes 100 px.
            val dp = ctx.resources.displayMetrics.density
            cornerRadius = 50f * dp
            setColor(ContextCompat.getColor(ctx, colorRes))
        }
    }

    /**
     * The when has no else branch, so adding a SituacaoCiclo value requires a branch here and in
     * situacaoCor.
     */
    @StringRes
    fun situacaoLabel(s: SituacaoCiclo): Int = when (s) {
        SituacaoCiclo.EM_DIA -> R.string.rc_sit_em_dia
        SituacaoCiclo.ATRASADO -> R.string.rc_sit_atrasado
        SituacaoCiclo.SUMIDO -> R.string.rc_sit_sumido
        SituacaoCiclo.SEM_CICLO -> R.string.rc_sit_sem_ciclo
    }

    @ColorRes
    fun situacaoCor(s: SituacaoCiclo): Int = when (s) {
        SituacaoCiclo.EM_DIA -> R.color.color_green
        SituacaoCiclo.ATRASADO -> R.color.color_orange
        SituacaoCiclo.SUMIDO -> R.color.color_red
        SituacaoCiclo.SEM_CICLO -> R.color.color_text_muted
    }

    @ColorRes
    fun curvaCor(c: CurvaAbc): Int = when (c) {
        CurvaAbc.A -> R.color.color_jcs_blue
        CurvaAbc.B -> R.color.color_purple
        CurvaAbc.C -> R.color.color_text_muted
    }

    /** "último pedido há N dias" / "hoje" / "". */
    fun ultimoPedido(ctx: Context, dias: Int?): String = when {
        dias == null -> ""
        // Zero and negative day counts both show the "today" text.
        dias <= 0 -> ctx.getString(R.string.rc_ultimo_pedido_hoje)
        else -> ctx.getString(R.string.rc_ultimo_pedido_dias, dias)
    }

    /** dd/MM/yyyy ou em-dash. */
    fun data(d: LocalDate?): String = d?.toString("dd/MM/yyyy") ?: "—"

    /** 4 → "4"; 4,5 → "4,5". */
    fun qtd(q: Double): String =
        if (q == floor(q) && !q.isInfinite()) q.toLong().toString()
        else String.format("%.1f", q)

    /**
     * Day counts other than 90, 180 and 365 fall back to the one-month chip.
     */
    @IdRes
    fun chipDosDias(dias: Int): Int = when (dias) {
        90 -> R.id.chip_3m
        180 -> R.id.chip_6m
        365 -> R.id.chip_12m
        else -> R.id.chip_1m
    }

    /**
     * Unknown ids, including chip_1m, yield 31, so a round trip starting from 30 days ends at 31.
     */
    fun diasDoChip(@IdRes id: Int): Int = when (id) {
        R.id.chip_12m -> 365
        R.id.chip_3m -> 90
        R.id.chip_6m -> 180
        else -> 31
    }
}

/** O ChipGroup do Material 1.3 só avisa o id marcado: entrega a lista de marcados, como nas versões novas. */
fun ChipGroup.setOnCheckedStateChangeListener(listener: (ChipGroup, List<Int>) -> Unit) =
    setOnCheckedChangeListener { group, _ -> listener(group, group.checkedChipIds) }

package br.com.zenronor.sarandroid.consulta.positivacao

import br.com.zenronor.sarandroid.vo.ClientePositivacao

/** Snapshot imutável da carteira + métricas de positivação + clientes não positivados. */
data class PositivacaoState(
    val positivados: Int = 0,
    val ativos: Int = 0,
    val clientes: List<ClientePositivacao> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
) {
    /**
     * Percentage from 0 to 100. Zero active clients gives 0 instead of dividing by zero.
     */
    val indice: Float get() = if (ativos > 0) positivados * 100f / ativos else 0f
}

/*
 * Holds one snapshot of screen state. It starts as loading, with empty lists, no error and the
 * TODAS filter.
 */
package br.com.zenronor.sarandroid.cliente

data class CTRState(
    val allItems: List<CTRItem> = emptyList(),
    val filteredItems: List<CTRItem> = emptyList(),
    val summary: CTRSummary = CTRSummary(),
    val activeFilter: CTRFilter = CTRFilter.TODAS,
    val isLoading: Boolean = true,
    val error: String? = null
)

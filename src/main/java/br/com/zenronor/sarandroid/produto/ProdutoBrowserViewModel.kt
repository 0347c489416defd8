/*
 * Keeps a company's product list in a StateFlow that the screen observes. The list can be filtered
 * by search text and by price table and sorted by code or name. initLoad first reads the company's
 * price tables and then the products. search reuses the tables already in state and replaces only
 * the product list. Both run on the IO dispatcher and publish on Main, with one shared job.
 * buildFiltro turns their arguments into a SQL WHERE text for ProdutoDB.
 */
package br.com.zenronor.sarandroid.produto

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.database.PautaDB
import br.com.zenronor.sarandroid.database.ProdutoDB
import br.com.zenronor.sarandroid.vo.Pauta
import br.com.zenronor.sarandroid.vo.Produto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ProdutoBrowserViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(ProdutoBrowserState())
    val state: StateFlow<ProdutoBrowserState> = _state.asStateFlow()

    /**
     * Holds the latest load or search; each new call cancels it first, so a slower earlier query
     * cannot overwrite newer results.
     */
    private var searchJob: Job? = null

    var pendingCatalogProdutos: List<Produto> = emptyList()
    var pendingCatalogPautaIndex: Int = 0

    fun initLoad(savedPautaIndex: Int, savedOrdemIndex: Int) {
        searchJob?.cancel()
        _state.update { it.copy(isLoading = true, error = null) }
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            // Price tables are read first because the saved index is resolved against them; if the
            // read throws, the list is empty, pauta is null and no table clause is added.
            val pautas = try { PautaDB().selectAll(ctx, Global.getEmpresa().id) } catch (_: Exception) { emptyList() }
            val pauta = pautas.getOrNull(savedPautaIndex)
            val filtro = buildFiltro("", pauta)
            // Index 0 sorts by codigo; any other value sorts by nome.
            val ordem = if (savedOrdemIndex == 0) "codigo" else "nome"
            val produtos = try {
                ProdutoDB().selectAll(ctx, filtro, ordem, 0, pauta)
            } catch (_: Exception) { null }
            withContext(Dispatchers.Main) {
                // Replaces the whole state; a null product list means the query threw, giving an
                // empty list plus the error text.
                _state.value = ProdutoBrowserState(
                    produtos = produtos ?: emptyList(),
                    pautas = pautas,
                    isLoading = false,
                    error = if (produtos == null) "Erro ao buscar produtos" else null
                )
            }
        }
    }

    fun search(busca: String, pautaIndex: Int, ordemIndex: Int) {
        searchJob?.cancel()
        _state.update { it.copy(isLoading = true, error = null) }
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val ctx = getApplication<Application>()
                // Resolves the index against the tables loaded by initLoad; before that load,
                // every index yields null and no table filter.
                val pauta = _state.value.pautas.getOrNull(pautaIndex)
                val filtro = buildFiltro(busca, pauta)
                val ordem = if (ordemIndex == 0) "codigo" else "nome"
                val list = ProdutoDB().selectAll(ctx, filtro, ordem, 0, pauta)
                withContext(Dispatchers.Main) {
                    // error stays null from the update made before launching.
                    _state.update { it.copy(produtos = list, isLoading = false) }
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false, error = "Erro ao buscar produtos") }
                }
            }
        }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    private fun buildFiltro(busca: String, pauta: Pauta?): String {
        val sb = StringBuilder()
        // Falls back to company id 0 when Global.getEmpresa() throws.
        sb.append("id_empresa = ${try { Global.getEmpresa().id } catch (_: Exception) { 0 }}")
        sb.append(" AND ativo = 1")
        // Escape quotes and drop LIKE wildcards from the search text
        val b = busca.trim().replace("'", "''").replace("%", "").replace("_", "")
        if (b.isNotEmpty()) {
            // Prefix match: busca " ab_c% " becomes "abc", so names or id_erp values starting with
            // abc match.
            sb.append(" AND (nome LIKE '$b%' OR CAST(id_erp AS TEXT) LIKE '$b%')")
        }
        if (pauta != null) sb.append(" AND b.id_pauta = ${pauta.id}")
        return sb.toString()
    }
}

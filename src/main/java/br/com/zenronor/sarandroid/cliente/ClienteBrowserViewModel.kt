/*
 * Holds the client browser's state in a StateFlow and refills it from the database on IO threads.
 * search builds a SQL filter and sort order, cancels any running search, marks the state as
 * loading, then publishes either the rows or an error message on the main thread. deleteCliente
 * reports its outcome through a callback instead of through state, and clearError resets only the
 * message.
 */
package br.com.zenronor.sarandroid.cliente

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.database.ClienteDB
import br.com.zenronor.sarandroid.vo.Cliente

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ClienteBrowserViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Defaults give isLoading true, so the screen shows loading before the first search finishes.
     */
    private val _state = MutableStateFlow(ClienteBrowserState())
    val state: StateFlow<ClienteBrowserState> = _state.asStateFlow()

    /**
     * Keeps the latest search so the next call can cancel it before starting another.
     */
    private var searchJob: Job? = null

    fun search(busca: String, uf: String, ordemIndex: Int) {
        // Cancelling first keeps an older, slower query from running on alongside the new one.
        searchJob?.cancel()
        // Resetting error here hides a previous failure while the retry is loading.
        _state.update { it.copy(isLoading = true, error = null) }

        searchJob = viewModelScope.launch(Dispatchers.IO) {
            val app = getApplication<Application>()
            try {
                val (where, order) = buildQuery(busca, uf, ordemIndex)
                val clientes = ClienteDB().selectAll(app, where, order, 0)
                // State is updated on Main after the blocking database read on IO.
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(clientes = clientes, isLoading = false) }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // The previously loaded clientes list is kept; only the loading flag and the
                    // message change.
                    _state.update { it.copy(isLoading = false, error = "Erro ao buscar clientes") }
                }
            }
        }
    }

    /**
     * Runs outside searchJob, so a later search does not cancel it, and the list in state stays as
     * it was until another search runs.
     */
    fun deleteCliente(context: Context, cliente: Cliente, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                ClienteDB().delete(context, cliente)
                withContext(Dispatchers.Main) {
                    onResult(true, "")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Success passes an empty message; a failure falls back to a fixed text when
                    // the exception carries none.
                    onResult(false, e.message ?: "Erro ao excluir")
                }
            }
        }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    // Returns the WHERE clause and the ORDER BY expression for the client query.
    private fun buildQuery(busca: String, uf: String, ordemIndex: Int): Pair<String, String> {
        // A missing company, or any exception, yields 0, so the filter then matches only rows
        // whose id_empresa is 0.
        val idEmpresa = try { Global.getEmpresa()?.id ?: 0 } catch (e: Exception) { 0 }
        val sb = StringBuilder()
        sb.append("A.id_empresa = $idEmpresa")
            .append(" AND A.ativo = 1")

        // Escape quotes and drop LIKE wildcards from the user's search text
        val q = busca.trim()
            .replace("'", "''")
            .replace("%", "")
            .replace("_", "")

        // Example: busca " 12 " trims to "12" and is matched as a substring against the ERP id
        // cast to text, both names, cgcpf, and B's nome and uf.
        if (q.isNotEmpty()) {
            sb.append(" AND (")
                .append("CAST(A.id_erp AS TEXT) LIKE '%$q%'")
                .append(" OR A.razao LIKE '%$q%'")
                .append(" OR A.fantasia LIKE '%$q%'")
                .append(" OR A.cgcpf LIKE '%$q%'")
                .append(" OR B.nome LIKE '%$q%'")
                .append(" OR B.uf LIKE '%$q%'")
                .append(")")
        }
        if (uf != "Todos") {
            val safeUf = uf.replace("'", "''")
            sb.append(" AND B.uf = '$safeUf'")
        }

        // Index 1 and any unknown index fall to the else branch, sorting by fantasia, or by razao
        // when fantasia is empty.
        val order = when (ordemIndex) {
            0 -> "A.id_erp"
            2 -> "B.nome"
            else -> "CASE WHEN A.fantasia = '' THEN A.razao ELSE A.fantasia END"
        }
        // The WHERE text carries no WHERE keyword; selectAll receives it as a bare condition.
        return sb.toString() to order
    }
}

/*
 * Loads the dashboard figures for the active company off the main thread and publishes them as one
 * immutable state snapshot. Each public entry point cancels any running load, marks the state as
 * loading, then launches a coroutine on Dispatchers.IO. That coroutine may first set the active
 * company through Global, then runs the shared load routine. The routine reads counts and sums
 * from the database classes, derives commission and average ticket with BigDecimal, and switches
 * to the main dispatcher to write either a complete new state or an error copy of the previous
 * one.
 */
package br.com.zenronor.sarandroid

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.zenronor.sarandroid.database.EmpresaDB
import br.com.zenronor.sarandroid.database.PedidoConsultaDB
import br.com.zenronor.sarandroid.database.PedidoDB
import br.com.zenronor.sarandroid.vo.Empresa
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * ViewModel do Dashboard — as consultas ao banco rodam em Dispatchers.IO.
 * Expõe o estado via StateFlow.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only this class writes the mutable flow; observers get the read-only view below.
     */
    private val _dashboardState = MutableStateFlow(DashboardState())
    val dashboardState: StateFlow<DashboardState> = _dashboardState.asStateFlow()

    /**
     * Tracks the most recently launched load so the next request can cancel it, which keeps an
     * older load from competing with a newer one.
     */
    private var loadJob: Job? = null

    /** Carrega dados do dashboard em Dispatchers.IO. */
    fun loadDashboard() {
        loadJob?.cancel()
        // Loading is set and the error cleared before launching so the UI reacts at once; the
        // other fields keep their previous values until the load finishes.
        _dashboardState.update { it.copy(isLoading = true, error = null) }

        loadJob = viewModelScope.launch(Dispatchers.IO) {
            runDashboardLoad()
        }
    }

    /** Carrega empresa salva e em seguida o dashboard. */
    fun initAndLoad(savedEmpresaId: Int) {
        loadJob?.cancel()
        _dashboardState.update { it.copy(isLoading = true, error = null) }

        loadJob = viewModelScope.launch(Dispatchers.IO) {
            // -1 means no saved company; lookup or load failures are swallowed, so the load still
            // runs with whatever Global already holds.
            if (savedEmpresaId != -1) {
                try {
                    val app = getApplication<Application>()
                    app.let {
                        val empresa = EmpresaDB().getEmpresaById(it, savedEmpresaId)
                        if (empresa != null) Global.loadEmpresa(it, empresa)
                    }
                } catch (ignore: Exception) { /* sem empresa salva — continua sem */ }
            }
            runDashboardLoad()
        }
    }

    /** Consulta os dados e atualiza o state (chamado dentro de coroutine em IO). */
    private suspend fun runDashboardLoad() {
        val app = getApplication<Application>()
        // Captura nome antes do try — garante que o erro mostre empresa mesmo em fallback
        val empresaNomeSnapshot = try { Global.getEmpresa().nome } catch (ignore: Exception) { null }
        try {
            val empresa = Global.getEmpresa()
            val empresaId  = empresa.id
            // Day and month are passed to the queries as plain string keys; they come from two
            // separate DateTime() calls.
            val hoje       = DateTime().toString("yyyy-MM-dd")
            val mesAtual   = DateTime().toString("yyyy-MM")
            val countPositivados: Int
            val totalClientes: Int

            // Quantidade de empresas disponíveis
            val empresasDisponiveisCount = EmpresaDB().getEmpresasDoRepresentante(app, empresa.representante.id).size

            val countHoje         = PedidoDB().countPedidosHoje(app, empresaId, hoje)
            val totalValorHoje    = PedidoDB().sumValorHoje(app, empresaId, hoje)
            val faturadoMes       = PedidoConsultaDB().getFaturadoMes(app, empresaId, mesAtual)
            val ultimaAtualizacaoRaw = EmpresaDB().getUltimaAtualizacaoFormatada(app, empresaId)
            val metricas          = PedidoConsultaDB().getMetricasPositivacao(app, empresaId)
            // The positivation query returns a pair in an array: index 0 is positivated clients
            // and index 1 is total clients.
            countPositivados      = metricas[0]
            totalClientes         = metricas[1]

            // Métricas adicionais
            val countPedidosMes = PedidoConsultaDB().countPedidosMes(app, empresaId, mesAtual)
            val pedidosPendentesCount = PedidoDB().countPedidosPendentesEmpresa(app, empresaId)
            val pedidosPendentesValor = PedidoDB().sumPedidosPendentesEmpresa(app, empresaId)

            // formata "yyyy-MM-dd HH:mm:ss" -> "HH:mm" para exibição (dashboard)
            val ultimaAtualizacao = ultimaAtualizacaoRaw?.let {
                // A missing or unparseable timestamp yields null instead of failing the whole
                // load; a parsed value is shown only as hour and minute.
                try {
                    val dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
                    DateTime.parse(it, dtf).toString("HH:mm")
                } catch (e: Exception) { null }
            }
            // dataUltimaAtualizacao formatada como "dd/MM/yyyy às HH:mm"
            val dataUltimaAtualizacao = ultimaAtualizacaoRaw?.let {
                try {
                    val dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
                    DateTime.parse(it, dtf).toString("dd/MM/yyyy 'às' HH:mm")
                } catch (e: Exception) { null }
            }

            // Taxa de comissão do representante
            val taxaComissao = try { empresa.representante.taxaComissao } catch (e: Exception) { 0.0 }

            // Cálculos de comissão e ticket médio
            val faturadoMesBD = if (faturadoMes != 0.0 || ultimaAtualizacao != null) BigDecimal.valueOf(faturadoMes) else null
            // faturadoMesBD is null only when the month total is 0.0 and no update time parsed,
            // and then commission and ticket are null too. Example: 1000.00 billed at rate 5 gives
            // 1000 × 0.05 = 50.00, rounded HALF_UP to two decimals.
            val comissaoEstimada = faturadoMesBD?.multiply(BigDecimal.valueOf(taxaComissao / 100.0))?.setScale(2, java.math.RoundingMode.HALF_UP)
            val ticketMedioMes = if (countPedidosMes > 0 && faturadoMesBD != null) {
                // The average ticket requires at least one order this month, so this never divides
                // by zero. Example: 1000.00 over 3 orders gives 333.33.
                faturadoMesBD.divide(BigDecimal(countPedidosMes), 2, java.math.RoundingMode.HALF_UP)
            } else null

            withContext(Dispatchers.Main) {
                // The whole state is replaced rather than copied, so every field reflects this
                // load only.
                _dashboardState.value = DashboardState(
                    pedidosHoje = countHoje,
                    valorHoje   = BigDecimal.valueOf(totalValorHoje),
                    faturadoMes = faturadoMesBD,
                    ultimaAtualizacao = ultimaAtualizacao,
                    positivados = countPositivados,
                    clientesAtivos = totalClientes,
                    isLoading = false,
                    error = null,
                    empresaNome = empresa.nome,
                    empresaCount = empresasDisponiveisCount,
                    comissaoEstimada = comissaoEstimada,
                    ticketMedio = ticketMedioMes,
                    pedidosPendentes = pedidosPendentesCount,
                    valorPendentes = BigDecimal.valueOf(pedidosPendentesValor),
                    representanteNome = try { empresa.representante.nome } catch (e: Exception) { null },
                    ultimaSincronizacao = dataUltimaAtualizacao
                )
            }

        } catch (e: WarningException) {
            withContext(Dispatchers.Main) {
                // A WarningException message is shown as-is, while any other exception gets the
                // generic text below. Both keep the previous figures through copy.
                _dashboardState.update { it.copy(isLoading = false, error = e.message, empresaNome = empresaNomeSnapshot) }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                _dashboardState.update { it.copy(isLoading = false, error = "Erro ao carregar dados", empresaNome = empresaNomeSnapshot) }
            }
        }
    }

    /** Limpa a mensagem de erro. */
    fun clearError() {
        // Only the error is reset; the loading flag and data are untouched.
        _dashboardState.update { it.copy(error = null) }
    }

    // --- Troca a empresa ativa e recarrega o dashboard
    fun onEmpresaChanged(empresa: Empresa) {
        loadJob?.cancel()
        _dashboardState.update { it.copy(isLoading = true, error = null) }

        loadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                Global.loadEmpresa(getApplication(), empresa)
            } catch (ignore: Exception) {
                // If the full company load fails, the same object is still set as active so the
                // dashboard loads for the chosen company.
                Global.setEmpresa(empresa)
            }
            runDashboardLoad()
        }
    }
}

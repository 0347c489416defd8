package br.com.zenronor.sarandroid

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.comunicacao.ComunicaActivity
import br.com.zenronor.sarandroid.database.EmpresaDB
import br.com.zenronor.sarandroid.vo.Empresa
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.Days
import java.util.Date

/**
 * Tela de abertura (launcher). Aguarda um curto intervalo e
 * decide a proxima tela:
 *  - sem empresa cadastrada (ou falha ao carregar) -> LoginActivity
 *  - movimentacao recente (ultimos 7 dias) -> HomeActivity
 *  - 7 dias ou mais sem comunicar OU atualizacao exige comunicacao total ->
 *    ComunicaActivity (com forcarTotal)
 */
class SplashScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Global.versao = getString(R.string.app_release)

        lifecycleScope.launch {
            // The delay runs in lifecycleScope, so if the activity is destroyed first the
            // coroutine is cancelled and no screen is opened.
            delay(SPLASH_DELAY_MS)
            decideStartActivity()
        }
    }

    private fun decideStartActivity() {
        // Any exception, including one from loading the company or converting its date, ends on
        // the login screen.
        try {
            val lista = EmpresaDB().selectAll(applicationContext)

            if (lista.isNotEmpty()) {
                // empresa corrente (a ultima que foi empresa ativa, se informada; senao a do login)
                val atual = resolveLastEmpresa(lista)
                Global.loadEmpresa(applicationContext, atual)

                // daysBetween counts only whole days, so an update 6 days and 23 hours ago gives
                // 6, not 7.
                val diasParada = Days.daysBetween(
                    DateTime(Global.getEmpresa().ultimaAtualizacao),
                    DateTime(Date())
                ).getValue(0)

                val semMovimentacaoRecente = diasParada >= DIAS_LIMITE_SYNC

                val destino = if (semMovimentacaoRecente || AtualizacaoApp.exigeComunicacaoTotal(applicationContext)) {
                    // sem comunicar ha 7 dias ou mais: comunicacao total
                    ComunicaActivity.forcarTotal = true
                    Intent(this, ComunicaActivity::class.java)
                } else {
                    // movimentacao recente: vai para a home
                    Intent(this, HomeActivity::class.java).apply {
                        // Clearing the task keeps Back from returning to earlier screens.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                }

                startActivity(destino)
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
                finish()
                return
            }
        } catch (e: Exception) {
            // qualquer falha leva para a tela de login
        }

        // sem empresa cadastrada -> tela de login / selecao
        startActivity(Intent(this, LoginActivity::class.java))
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
        finish()
    }

    /** Resolve a ultima empresa "ultimo login". Consulta primeiro o id da empresa ativa
     *  salvo nas preferencias; se nao houver, faz fallback no indice legado
     *  do login (SharedPreferences "sar_preferences"). */
    private fun resolveLastEmpresa(lista: List<Empresa>): Empresa {
        val prefs = getSharedPreferences("br.com.zenronor.sarandroid.prefs", Context.MODE_PRIVATE)
        // -1 means no id was saved; a saved id that is no longer in the list also falls through to
        // the login index.
        val ativaId = prefs.getInt("pref_empresa_ativa_id", -1)
        if (ativaId != -1) {
            val salva = lista.firstOrNull { it.id == ativaId }
            if (salva != null) return salva
        }
        val prefsLogin = getSharedPreferences("sar_preferences", MODE_PRIVATE)
        val indice = prefsLogin.getInt("loginEmpresa", 0)
        // The list is never empty here, so an out-of-range index (say 3 with two companies) safely
        // falls back to the first one.
        return if (indice in lista.indices) lista[indice] else lista[0]
    }

    companion object {
        private const val SPLASH_DELAY_MS = 1800L
        private const val DIAS_LIMITE_SYNC = 7
    }
}

package br.com.zenronor.sarandroid.comunicacao

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.View

import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.WarningException

import com.google.android.material.snackbar.Snackbar

/**
 * Executa a comunicação de atualização silenciosa, mostrando o progresso apenas
 * por meio de Snackbars.
 *
 * Os feedbacks textuais do [AtualizaDados] são interpretados pelo conteúdo exato da string:
 *  - "Conectando..." → adquire wake lock com timeout para a conexão não cair com a
 *    tela bloqueada;
 *  - "\nComunicação concluída" → libera o wake lock e avisa o usuário;
 *  - a mensagem de comunicação abortada → libera o wake lock e avisa o usuário do erro.
 */
class SilentSyncRunner(
    private val context: Context,
    private val anchor: View,
) : ComunicaCallback {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var thread: AtualizaDados? = null
    private var progressSnackbar: Snackbar? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun getApplicationContext(): Context = context.applicationContext

    fun start() {
        val config = try {
            Global.getEmpresa().configExterna
        } catch (e: WarningException) {
            // Without a selected company, it stops before any wake lock, Snackbar or worker
            // exists.
            Snackbar.make(anchor, anchor.context.getString(R.string.silent_sync_empresa_nao_selecionada), Snackbar.LENGTH_LONG).show()
            return
        }

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Only created here. It is acquired later, on the "Conectando..." feedback.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SAR:SilentSync")

        val snackbar = Snackbar.make(
            anchor,
            context.getString(R.string.silent_sync_sincronizando),
            Snackbar.LENGTH_INDEFINITE,
        )
        snackbar.show()
        progressSnackbar = snackbar

        val atualiza = AtualizaDados(context, this, AtualizaDados.TIPO_TOTAL, config)
        atualiza.start()
        thread = atualiza
    }

    override fun postUserFeedback(feedbackText: String, skipable: Boolean, novo: Boolean) {
        // Feedback can arrive from the worker, so Snackbar and state changes are posted to the
        // main looper.
        mainHandler.post {
            when {
                feedbackText == "Conectando..." -> {
                    // 10 * 60 * 1000 = 600,000 ms. The timeout frees the lock even if neither
                    // ending message arrives.
                    wakeLock?.acquire(10 * 60 * 1000L /*10 minutos*/)
                }
                feedbackText == "\nComunicação concluída" -> {
                    releaseWakeLock()
                    thread = null
                    dismissProgressSnackbar()
                    Snackbar.make(
                        anchor,
                        context.getString(R.string.silent_sync_concluida),
                        Snackbar.LENGTH_LONG,
                    ).show()
                }
                // Matched by exact text equality. If the posted wording ever differs, this branch
                // never runs: the progress Snackbar stays up and the wake lock is held until its
                // timeout.
                feedbackText == "\nComunicação abortada.\nOcorreram erros durante a comunicação. Tente se conectar novamente, se o problema persistir entre em contato com o suporte técnico." -> {
                    releaseWakeLock()
                    thread = null
                    dismissProgressSnackbar()
                    Snackbar.make(
                        anchor,
                        context.getString(R.string.silent_sync_erro),
                        Snackbar.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    override fun runOnUiThread(action: Runnable) {
        mainHandler.post(action)
    }

    private fun releaseWakeLock() {
        // The timeout may already have freed the lock, and releasing an unheld lock throws, hence
        // the isHeld check.
        wakeLock?.takeIf { it.isHeld }?.release()
    }

    private fun dismissProgressSnackbar() {
        progressSnackbar?.dismiss()
    }
}

package br.com.zenronor.sarandroid

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import org.joda.time.DateTime
import java.io.File

/**
 * Armazenamento local dos logs de crash.
 *
 * Os arquivos ficam em `filesDir/crashlogs`, no armazenamento interno do
 * app. A função [rotaciona] mantém no máximo [MAX_ARQUIVOS] logs no
 * aparelho.
 *
 * O compartilhamento leva no máximo [MAX_COMPARTILHADOS] logs por vez,
 * concatenados num único arquivo montado a cada chamada em
 * `cache/crashlogs`.
 */
object CrashLogs {
    private const val TAG = "CrashLogs"

    /** Nome do diretório dos logs (sob filesDir) e dos pacotes (sob cacheDir). */
    private const val DIR = "crashlogs"

    /** Autoridade do FileProvider declarado no manifest. */
    private const val AUTHORITY = "br.com.zenronor.sarandroid.fileprovider"

    /**
     * listar orders by name, so newest-first holds only while the text after PREFIXO sorts in time
     * order.
     */
    const val PREFIXO = "crash-"
    const val SUFIXO  = ".txt"

    /** Quantidade máxima de logs mantida no aparelho. */
    const val MAX_ARQUIVOS = 20

    /**
     * Quantidade máxima de logs incluídos em cada compartilhamento.
     */
    private const val MAX_COMPARTILHADOS = 5

    /** Diretório de logs sob o diretório interno do app. */
    fun diretorio(context: Context): File = File(context.filesDir, DIR)

    /**
     * Arquivos de log atualmente presentes, do mais recente para o mais
     * antigo (ordenados pelo nome em ordem decrescente).
     */
    fun listar(context: Context): List<File> =
        diretorio(context).listFiles { f -> f.isFile && f.name.startsWith(PREFIXO) }
            ?.sortedByDescending { it.name }
            ?: emptyList()

    /**
     * Apaga os logs mais antigos, deixando espaço para um novo log sem
     * ultrapassar [MAX_ARQUIVOS].
     */
    fun rotaciona(context: Context) {
        val existentes = listar(context)
        // Nothing is deleted below MAX_ARQUIVOS.
        if (existentes.size < MAX_ARQUIVOS) return
        // Keeps the MAX_ARQUIVOS - 1 newest, leaving room for one new log. With 20 existing, the
        // oldest one is deleted; with 25, six are deleted.
        existentes.drop(MAX_ARQUIVOS - 1).forEach { it.delete() }
    }

    /**
     * Intent ACTION_SEND (dentro de um chooser, com EXTRA_SUBJECT) para o
     * usuário escolher o app com que enviar os logs. Compartilha os
     * [MAX_COMPARTILHADOS] logs mais recentes, concatenados num único
     * arquivo com um cabeçalho.
     *
     * @return o Intent pronto, ou null se não há log algum ou a montagem
     * do pacote falhou.
     */
    fun intentCompartilhar(context: Context): Intent? {
        val aCompartilhar = listar(context).take(MAX_COMPARTILHADOS)
        if (aCompartilhar.isEmpty()) return null
        val pacote = montarPacote(context, aCompartilhar) ?: return null
        // The package must sit under a path the provider declares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, AUTHORITY, pacote)
        val assunto = context.getString(R.string.log_erro_assunto)
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, assunto)
            putExtra(Intent.EXTRA_TEXT, assunto)
            // Lets the receiving app read the content URI without access to the app's storage.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.let { Intent.createChooser(it, assunto) }
    }

    /**
     * Concatena num único arquivo (em cache/crashlogs) os logs indicados,
     * removendo antes os pacotes anteriores dessa pasta.
     * @return o arquivo montado, ou null se a montagem falhou.
     */
    private fun montarPacote(context: Context, logs: List<File>): File? {
        return try {
            val pasta = File(context.cacheDir, DIR)
            // A failed mkdirs is not checked here; it surfaces on writeText and ends in the catch,
            // returning null.
            if (!pasta.exists()) pasta.mkdirs()
            // Remove pacotes gerados anteriormente
            pasta.listFiles()?.forEach { it.delete() }

            val agora = DateTime.now()
            // Names have one-second resolution. The folder was emptied just before, so only one
            // package exists at a time.
            val out = File(pasta, "sar-logs-${agora.toString("yyyyMMdd-HHmmss")}$SUFIXO")
            val sb = StringBuilder()
            sb.append("SAR - logs de erro\n")
            sb.append("gerado em: ").append(agora.toString("dd/MM/yyyy HH:mm:ss")).append('\n')
            // Counts every log on the device, which can exceed the number included. For example,
            // 12 on the device gives 5 in this file.
            sb.append("logs no aparelho: ").append(listar(context).size).append('\n')
            sb.append("logs neste arquivo: ").append(logs.size).append('\n')
            for (f in logs) {
                sb.append("\n\n===== ").append(f.name).append(" =====\n")
                // Each log is read whole into memory. If any single read fails, the whole package
                // is dropped.
                sb.append(f.readText())
            }
            out.writeText(sb.toString())
            out
        } catch (ex: Exception) {
            Log.e(TAG, "falha ao montar pacote de logs", ex)
            null
        }
    }
}

/*
 * Installs a process-wide handler for uncaught exceptions when the app starts, after caching a
 * version string that the handler writes into each crash file. On a crash the handler calls
 * gravaLog, which makes sure the directory exists, lets CrashLogs rotate old files and writes one
 * timestamped text file. It then passes the exception to the handler that was set before, or kills
 * the process itself.
 */
package br.com.zenronor.sarandroid

import android.app.Application
import android.os.StrictMode
import android.util.Log
import kotlin.system.exitProcess

/**
 * Intercepta toda excecao nao capturada. Grava o stack trace (com cabecalho: data, versao, android,
 * aparelho, thread e sessao) no diretorio de crashlogs do app e depois delega ao handler anterior;
 * sem handler anterior, encerra o processo.
 **/
class SarApplication : Application()
{
  private companion object
  {
    const val TAG = "SarApplication"
  }

  /**
   * Read once in onCreate, so writing a crash needs no package manager call; it stays "?" when
   * that lookup fails.
   */
  private var descricaoVersao = "?"


  override fun onCreate()
  {
    super.onCreate()
    descricaoVersao = leDescricaoVersao()
    instalaCrashHandler()

  }


  private fun instalaCrashHandler()
  {
    // Captured before being replaced, so the new handler can chain to it and the earlier default
    // behaviour still runs after the log is written.
    val handlerAnterior = Thread.getDefaultUncaughtExceptionHandler()
    val app = this
    Thread.setDefaultUncaughtExceptionHandler { thread, erro ->
      // o processo ja esta morrendo: so tenta gravar o log local, sem deixar a falha escapar
      try { app.gravaLog(thread, erro) }
      catch (t: Throwable) { Log.e(TAG, "falha ao gravar log local de crash", t) }

      if (handlerAnterior != null) handlerAnterior.uncaughtException(thread, erro)
      else
      {
        Log.e(TAG, "sem handler anterior, encerrando o processo", erro)
        android.os.Process.killProcess(android.os.Process.myPid())
        // exitProcess(10) is reached only if killProcess returns.
        exitProcess(10)
      }
    }
  }


  private fun gravaLog(thread: Thread, erro: Throwable)
  {
    val dir = CrashLogs.diretorio(this)
    // When the directory neither exists nor can be created, nothing is written, but the handler
    // still chains afterwards.
    if (!dir.exists() && !dir.mkdirs())
    {
      Log.e(TAG, "nao foi possivel criar o diretorio de crashlogs"); return
    }
    CrashLogs.rotaciona(this)

    val agora = org.joda.time.DateTime.now()
    // The millisecond field keeps crashes from the same second in separate files.
    val nomeArq = "crash-${agora.toString("yyyyMMdd-HHmmss-SSS")}.txt"
    val arq = java.io.File(dir, nomeArq)

    // The use block closes the PrintWriter, which flushes the whole trace into the StringWriter
    // before toString reads it.
    val stack = java.io.StringWriter().also { sw ->
      java.io.PrintWriter(sw).use { pw -> erro.printStackTrace(pw) }
    }.toString()

    val sb = StringBuilder()
    sb.append("data: ${agora.toString("dd/MM/yyyy HH:mm:ss.SSS")}\n")
      .append("versao: $descricaoVersao\n")
      .append("android: ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})\n")
      .append("aparelho: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}\n")
      .append("thread: ${thread.name}\n")
      .append("sessao: ${descreveSessao()}\n")
      .append("\n").append(stack)

    arq.writeText(sb.toString())
    Log.e(TAG, "crash gravado em ${arq.absolutePath}", erro)
  }


  /**
   * Any exception from Global.getEmpresa() or from reading nome becomes the fallback text, so the
   * header is still written without a session.
   */
  private fun descreveSessao(): String =
    runCatching { Global.getEmpresa().nome ?: "empresa sem nome" }
      .getOrElse { "SEM SESSAO (Global.empresa nulo)" }


  private fun leDescricaoVersao(): String =
    try {
      // PackageInfoCompat gives the long version code on every API level, so the result reads like
      // "versionName (code)".
      val info = getPackageManager().getPackageInfo(packageName, 0)
      "${info.versionName} (${androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(info)})"
    } catch (e: Exception) { Log.w(TAG, "nao foi possivel ler a versao", e); "?" }


  private fun ativaStrictMode()
  {
    // penaltyLog only logs violations, so neither policy stops a thread or the process.
    StrictMode.setThreadPolicy(
      StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build()
    )
    StrictMode.setVmPolicy(
      StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build()
    )
  }


}

package br.com.zenronor.sarandroid

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import kotlin.jvm.JvmStatic

/**
 * Controla a necessidade de refazer a sincronização completa a cada nova
 * versão instalada do app, comparando o versionCode atual com o último
 * versionCode registrado após uma sincronização completa.
 */
object AtualizacaoApp {
    /**
     * Sentinela de "versão desconhecida": usada quando o versionCode não
     * pôde ser lido e como padrão quando nenhuma versão foi registrada.
     */
    private const val VERSAO_NAO_REGISTRADA = -1L

    /**
     * Indica se a versão de app instalada é diferente daquela em que a
     * sincronização completa foi registrada pela última vez. Retorna false
     * se o versionCode atual não puder ser lido.
     */
    @JvmStatic
    fun exigeComunicacaoTotal(context: Context): Boolean {
        // If the version cannot be read, no full sync is demanded; otherwise every check would
        // force one.
        val versaoAtual = versaoAtual(context)
        if (versaoAtual == VERSAO_NAO_REGISTRADA) return false

        val prefs = context.getSharedPreferences(AppPrefs.PREFS_NAME, Context.MODE_PRIVATE)
        // Without a recorded version the default is the sentinel, and versaoAtual is never the
        // sentinel here, so a first run always requires a full sync.
        val ultimaVersaoSincronizada = prefs.getLong(AppPrefs.PREF_VERSION_CODE_SINCRONIZADO, VERSAO_NAO_REGISTRADA)

        // Any difference counts, a downgrade included, not only a newer version.
        return ultimaVersaoSincronizada != versaoAtual
    }

    /**
     * Registra a versão instalada atual como já sincronizada
     * completamente.
     */
    @JvmStatic
    fun registraVersaoSincronizada(context: Context) {
        val versaoAtual = versaoAtual(context)
        // The sentinel is never stored, so an unreadable version cannot mark a sync as done.
        if (versaoAtual == VERSAO_NAO_REGISTRADA) return

        context.getSharedPreferences(AppPrefs.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(AppPrefs.PREF_VERSION_CODE_SINCRONIZADO, versaoAtual)
            .apply()
    }

    /**
     * versionCode instalado do app, ou -1 (sentinela) se a leitura do
     * PackageManager falhar.
     */
    private fun versaoAtual(context: Context): Long {
        return try {
            PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0)
            )
        } catch (ex: java.lang.Exception) {
            VERSAO_NAO_REGISTRADA
        }
    }
}

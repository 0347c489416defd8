package br.com.zenronor.sarandroid

/**
 * Constantes das SharedPreferences compartilhadas pelo app.
 */
object AppPrefs {
    /**
     * ID da empresa atualmente ativa.
     */
    const val PREF_EMPRESA_ATIVA_ID = "pref_empresa_ativa_id"

    /**
     * versionCode do app em que a última sincronização completa foi
     * registrada (ver [AtualizacaoApp]).
     */
    const val PREF_VERSION_CODE_SINCRONIZADO = "pref_version_code_sincronizado"

    /**
     * Nome do arquivo de SharedPreferences usado pelo app.
     */
    const val PREFS_NAME = "br.com.zenronor.sarandroid.prefs"
}

/*
 * Lists the filter choices stored as activeFilter in CTRState, where TODAS is the default.
 */
package br.com.zenronor.sarandroid.cliente

enum class CTRFilter {
    TODAS,
    VENCIDAS,
    A_VENCER
}

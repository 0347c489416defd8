/*
 * Immutable snapshot of the client list screen: loaded rows, loading flag, error text.
 */
package br.com.zenronor.sarandroid.cliente

import br.com.zenronor.sarandroid.vo.Cliente

data class ClienteBrowserState(
    val clientes: List<Cliente> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null
)

/*
 * Holds the immutable screen state: products, pautas, a loading flag that starts true, and an
 * optional error message.
 */
package br.com.zenronor.sarandroid.produto

import br.com.zenronor.sarandroid.vo.Pauta
import br.com.zenronor.sarandroid.vo.Produto

data class ProdutoBrowserState(
    val produtos: List<Produto> = emptyList(),
    val pautas: List<Pauta> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null
)

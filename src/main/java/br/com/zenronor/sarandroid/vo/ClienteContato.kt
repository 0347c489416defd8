package br.com.zenronor.sarandroid.vo

/**
 * A WhatsApp contact of a client. idContato is 0 until the row is stored.
 */
data class ClienteContato(
    val idContato: Int = 0,
    val idCliente: Int,
    val idEmpresa: Int,
    val nome: String,
    val whatsapp: String
)

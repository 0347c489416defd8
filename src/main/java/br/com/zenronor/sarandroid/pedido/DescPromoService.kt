package br.com.zenronor.sarandroid.pedido

import android.content.Context
import android.util.Log
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.database.DescPromoDB
import br.com.zenronor.sarandroid.database.PautaDB
import br.com.zenronor.sarandroid.vo.Cliente
import br.com.zenronor.sarandroid.vo.DescPromo
import br.com.zenronor.sarandroid.vo.ItemPedido
import br.com.zenronor.sarandroid.vo.Pedido
import br.com.zenronor.sarandroid.vo.Produto

/**
 * Motor de promocoes por quantidade.
 *
 * Carrega as regras vigentes (tabela [DescPromo]) e, dado o
 * produto/cliente/quantidade/valor do pedido, resolve o preco unitario promocional.
 */
object DescPromoService {

    /**
     * Melhor regra vigente casada com o item, ou null se nenhuma casa.
     *
     * A mais especifica vence (produto+cliente > produto OU cliente), com desconto maior
     * apenas como desempate entre regras igualmente especificas.
     */
    @JvmStatic
    fun buscaRegra(
        context: Context,
        produto: Produto,
        cliente: Cliente,
        quantidade: Double,
        vlPedido: Double
    ): DescPromo? {
        // Rules are read from the database on every call; a failed read gives an empty list, so
        // the result is null.
        val regras = carregaVigentes(context)
        // Specificity is compared before the discount. For example, a product-only rule at 10%
        // loses to a product+client rule at 5%, because score 2 beats score 1.
        return regras.filter { casa(it, produto, cliente, quantidade, vlPedido) }
            .maxWithOrNull(compareBy<DescPromo>({ especificidade(it) }, { it.txDesconto }))
    }

    /**
     * Preco final apos aplicar a regra: percentual = preco - preco / 100 * pct.
     */
    @JvmStatic
    fun aplicaDesconto(precoBase: Double, regra: DescPromo): Double =
        precoBase - (precoBase / 100.0 * regra.txDesconto)

    /**
     * Preco promocional de um item a partir das regras vigentes, ou 0.0
     * quando nao ha regra, quando a pauta bloqueia descontos ou em caso de erro.
     *
     * Se o item JA pertence ao pedido, usa-se o totalProduto como esta; se e NOVO,
     * soma-se o total do item, para a regra ver o valor do pedido COM esse item.
     */
    @JvmStatic
    fun precoPromocional(context: Context, pedido: Pedido, item: ItemPedido): Double = try {
        if (pautaBloqueiaDescontos(context, pedido)) {
            0.0
        } else {
            val produto = item.produto ?: return 0.0
            // Identity, not equality: an equal copy of an item already in the order counts as new,
            // and its total is added.
            val itemJaNoPedido = pedido.pedItens?.any { it === item } == true
            // For example, totalProduto 500 plus a new item totalling 80 gives 580, which is
            // checked against vlMinPedido.
            val valorParcial = pedido.totalProduto +
                    if (itemJaNoPedido) 0.0 else item.total
            val cliente: Cliente = pedido.cliente
            // For example, precoPauta 20.0 with txDesconto 15 gives 20 - 0.2 * 15 = 17.0.
            buscaRegra(context, produto, cliente, item.quantidade, valorParcial)
                ?.let { aplicaDesconto(item.precoPauta, it) } ?: 0.0
        }
    } catch (e: Exception) {
        // Any failure returns 0.0, the same as "no rule", so callers cannot tell the two apart.
        Log.e("DESCPROMO", "Falha ao calcular preco promocional", e)
        0.0
    }

    /**
     * Indica se a pauta do pedido bloqueia descontos; sem pauta ou no erro, nao bloqueia.
     */
    private fun pautaBloqueiaDescontos(context: Context, pedido: Pedido): Boolean =
        pedido.pauta?.id?.let {
            try {
                PautaDB().bloqueiaDescontos(context, it)
            } catch (e: Exception) {
                Log.e("DESCPROMO", "Falha ao verificar bloqueio de descontos da pauta", e)
                false
            }
        } ?: false

    private fun carregaVigentes(context: Context): List<DescPromo> = try {
        val idEmpresa = Global.getEmpresa().id
        // Both ends are inclusive in device local time, so a rule whose dt2 is today still
        // applies.
        val where = "id_empresa = $idEmpresa AND date(dt1) <= date('now','localtime') " +
                "AND date(dt2) >= date('now','localtime')"
        DescPromoDB().selectAll(context, where)
    } catch (e: Exception) {
        Log.e("DESCPROMO", "Falha ao carregar descontos promocionais", e)
        emptyList()
    }

    /**
     * As regras vigentes cruas, sem casar com item nenhum. Nunca lanca: no erro,
     * loga e devolve vazio.
     */
    @JvmStatic
    fun regrasVigentes(context: Context): List<DescPromo> = carregaVigentes(context)

    /**
     * A regra de **sinal de quantidade** (com `qtdMinima` > 0) que casa com este
     * produto/cliente, ou null. A filtragem e por DIMENSOES apenas, SEM as portas de
     * quantidade/valor, e recebe as [regras] ja carregadas por [regrasVigentes].
     */
    @JvmStatic
    fun regraSinalQuantidade(regras: List<DescPromo>, produto: Produto, cliente: Cliente?): DescPromo? =
        regras.filter { it.qtdMinima > 0.0 && casaDimensoes(it, produto, cliente) }
            .maxWithOrNull(compareBy<DescPromo>({ especificidade(it) }, { it.txDesconto }))

    private fun casa(regra: DescPromo, produto: Produto, cliente: Cliente, quantidade: Double, vlPedido: Double): Boolean {
        if (!casaDimensoes(regra, produto, cliente)) return false
        // quantidade minima exigida pela regra
        if (regra.qtdMinima > 0 && quantidade < regra.qtdMinima) return false
        // A zero minimum disables that gate; a value exactly at the minimum passes.
        if (regra.vlMinPedido > 0 && vlPedido < regra.vlMinPedido) return false
        return true
    }

    // Dimensoes puras (produto/cliente/grupo-de-rede/subgrupo/ja-tem-preco-promocional),
    // SEM as portas de quantidade/valor — reaproveitado por casa() e por regraSinalQuantidade().
    private fun casaDimensoes(regra: DescPromo, produto: Produto, cliente: Cliente?): Boolean {
        // dimensoes que este app nao consegue honrar: melhor nao aplicar do que errar
        if (!regra.grupoRede.isNullOrBlank()) return false
        if (regra.idSubgrupo > 0) return false
        // An id of 0 acts as a wildcard for that dimension.
        if (regra.idProduto != 0 && regra.idProduto != produto.idErp) return false
        // A client-specific rule never matches when no client is given.
        if (regra.idCliente != 0 && (cliente == null || regra.idCliente != cliente.idErp)) return false
        // produto que JA tem preco promocional so entra se a regra permitir
        if (produto.isPrecoPromocional && regra.aplicDescPromocao != 1) return false
        return true
    }

    /**
     * The score ranges from 0 (generic) to 2 (product and client).
     */
    private fun especificidade(regra: DescPromo): Int {
        var score = 0
        if (regra.idProduto != 0) score++
        if (regra.idCliente != 0) score++
        return score
    }
}

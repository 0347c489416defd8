package br.com.zenronor.sarandroid.pedido

import android.content.Context
import android.util.Log
import br.com.zenronor.sarandroid.database.PautaDB
import br.com.zenronor.sarandroid.database.ProdutoDB
import br.com.zenronor.sarandroid.vo.ItemPedido
import br.com.zenronor.sarandroid.vo.Pedido

/**
 * Motor de descontos por faixa da pauta.
 *
 * Quando o total do pedido atinge uma "faixa" (vlPedidoN), aplica o percentual
 * txDescontoN sobre o preco de pauta do item. A faixa MAIOR atingida vence
 * (prioridade 5 > 4 > 3 > 2 > 1) — nao cascateia, um percentual unico.
 */
object PautaService {

    /**
     * Preco promocional unitario do item pelo motor progressivo, ou 0.0 quando nao
     * se aplica (pauta sem tpDesconto = 2, preco de pauta zerado, faixa nao atingida,
     * ou o produto ja e promocao da pauta).
     *
     * @param pesoTotal total do pedido usado para escolher a faixa.
     */
    @JvmStatic
    fun precoDescPautaProgressivo(context: Context, pedido: Pedido, item: ItemPedido, pesoTotal: Double): Double {
        val pautaPedido = pedido.pauta ?: return 0.0
        // Carrega a pauta com os campos de desconto (vlPedidoN/txDescontoN/tpDesconto)
        val pauta = try {
            PautaDB().selectByID(context, pautaPedido.id)
        } catch (e: Exception) {
            Log.e("PAUTA", "Falha ao carregar pauta " + pautaPedido.id, e)
            // Both a load failure and a missing pauta return 0.0.
            null
        } ?: return 0.0

        val precoPauta = item.precoPauta
        val elegivel = pauta.tpDesconto == 2 &&
            precoPauta > 0 &&
            ProdutoDB().buscaProdPromo(context, item.produto.id, pautaPedido.id) != 1

        if (!elegivel) return 0.0

        // Faixa maior vence: percorre do maior pro menor e para no primeiro vlPedidoN <= pesoTotal
        val txAplicado = when {
            pauta.vlPedido5 > 0 && pesoTotal >= pauta.vlPedido5 -> pauta.txDesconto5
            pauta.vlPedido4 > 0 && pesoTotal >= pauta.vlPedido4 -> pauta.txDesconto4
            pauta.vlPedido3 > 0 && pesoTotal >= pauta.vlPedido3 -> pauta.txDesconto3
            pauta.vlPedido2 > 0 && pesoTotal >= pauta.vlPedido2 -> pauta.txDesconto2
            pauta.vlPedido1 > 0 && pesoTotal >= pauta.vlPedido1 -> pauta.txDesconto1
            else -> 0.0
        }
        // A zero or negative rate means no discount. For example, a price of 50 at 12% gives 50 -
        // 0.5 * 12 = 44.0.
        if (txAplicado <= 0) return 0.0

        // preco unitario = preco pauta - (preco pauta / 100 * %)
        return precoPauta - (precoPauta / 100.0 * txAplicado)
    }
}

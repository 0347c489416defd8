/*
 * Saves a Pedido through PedidoDB on the IO dispatcher while the activity's window ignores
 * touches, then reports the outcome through a Callback launched in the activity's lifecycle scope.
 * Touches are blocked before the coroutine starts and unblocked after the save finishes, before
 * the callback runs.
 */
package br.com.zenronor.sarandroid.pedido

import android.view.WindowManager

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import br.com.zenronor.sarandroid.database.PedidoDB
import br.com.zenronor.sarandroid.vo.Pedido

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SalvarPedidoTask {

    interface Callback {
        fun onSucesso()
        fun onErro(e: Exception)
    }

    @JvmStatic
    fun executar(activity: FragmentActivity, pedido: Pedido, callback: Callback) {
        bloqueiaToque(activity, true)
        activity.lifecycleScope.launch {
            // NonCancellable lets the save finish even if the lifecycle scope is cancelled partway
            // through; any exception is returned as a value instead of being thrown.
            val erro = withContext(NonCancellable + Dispatchers.IO) {
                try {
                    PedidoDB().salvar(activity.applicationContext, pedido)
                    null
                } catch (e: Exception) {
                    e
                }
            }
            bloqueiaToque(activity, false)
            if (erro == null) callback.onSucesso() else callback.onErro(erro)
        }
    }

    private fun bloqueiaToque(activity: FragmentActivity, bloqueia: Boolean) {
        if (bloqueia) {
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }
}

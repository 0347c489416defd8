/*
 * Login screen tests. In one, a saved company rejects a wrong password. In the other, with no
 * company saved, accepting the start-up dialog creates a demo company and sends the user to the
 * sync screen with a Total sync forced. Each test clears the static session first.
 */
package br.com.zenronor.sarandroid

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import br.com.zenronor.sarandroid.comunicacao.ComunicaActivity
import br.com.zenronor.sarandroid.database.EmpresaDB
import br.com.zenronor.sarandroid.database.RepresentanteDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun limpa() = Dados.limpaSessao()

    @Test
    fun senhaErradaERecusada() {
        Dados.empresa("ALFA", "segredo")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The representative field shows the code and name that Dados.empresa stored, joined as "7
        // - JOAO DA SILVA".
        assertEquals("7 - JOAO DA SILVA", login.findViewById<TextView>(R.id.etRepresentante).text.toString())

        login.findViewById<EditText>(R.id.etPassword).setText("errada")
        login.findViewById<TextView>(R.id.btEntrar).performClick()

        assertEquals(login.getString(R.string.login_senha_invalida), ShadowToast.getTextOfLatestToast())
        // A refused login starts no screen and leaves the session invalid.
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(Global.isSessaoValida())
    }

    @Test
    fun empresaDemoEntraPelaComunicacaoTotal() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the work posted by the dialog run before its results are
        // checked.
        ShadowLooper.idleMainLooper()

        val destino = shadowOf(login).nextStartedActivity
        assertEquals(ComunicaActivity::class.java.name, destino.component!!.className)
        assertTrue(ComunicaActivity.forcarTotal)
        // single() fails unless exactly one company was created; that company must be the session
        // company and own a representative with code 99.
        val demo = EmpresaDB().selectAll(Dados.app).single()
        assertEquals(demo.id, Global.getEmpresa().id)
        assertEquals(99, RepresentanteDB().selectSingle(Dados.app, "id_empresa = ${demo.id}").codigo)
    }
}

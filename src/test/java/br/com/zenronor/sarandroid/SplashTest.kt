/*
 * Tests the routing the splash screen does at launch. A new install goes to login, where a dialog
 * reports that no company exists. A company synced 6 days ago, with this version marked as synced,
 * goes to the home screen. Seven days without a sync, or no mark for this version, sends the user
 * to the sync screen with forcarTotal set. rotaDoSplash starts the app as the launcher would and
 * returns the intent the splash opened.
 */
package br.com.zenronor.sarandroid

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import br.com.zenronor.sarandroid.comunicacao.ComunicaActivity
import br.com.zenronor.sarandroid.database.EmpresaDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    @Before
    fun limpa() = Dados.limpaSessao()

    /** Starts the launcher as Android would, lets the splash delay pass and returns the screen it opened. */
    private fun rotaDoSplash(): Intent {
        val app = Dados.app
        // The launch intent is resolved from the package, not written by hand, so the test also
        // checks that the launcher activity is SplashScreen.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(launcher.component!!.className).asSubclass(Activity::class.java)
        val splash = Robolectric.buildActivity(cls, launcher).setup().get()
        assertTrue(splash is SplashScreen)
        // Moves the looper clock 2 seconds ahead so that the splash delay runs out and the splash
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun novaInstalacaoAbreLoginComDialogoSemEmpresa() {
        val destino = rotaDoSplash()
        assertEquals(LoginActivity::class.java.name, destino.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, destino).setup().get()
        // With no company the Entrar button stays disabled.
        assertFalse(login.findViewById<TextView>(R.id.btEntrar).isEnabled)
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialogo.isShowing)
        assertEquals(login.getString(R.string.login_no_empresa_msg), dialogo.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun sincronizadaHaPoucoVaiParaHome() {
        Dados.empresa("ALFA", "1", diasSemSync = 6)
        AtualizacaoApp.registraVersaoSincronizada(Dados.app)

        assertEquals(HomeActivity::class.java.name, rotaDoSplash().component!!.className)
        assertEquals("ALFA", Global.getEmpresa().nome)
    }

    @Test
    fun seteDiasSemSincronizarOuVersaoNovaForcamComunicacaoTotal() {
        val empresa = Dados.empresa("ALFA", "1", diasSemSync = 7)
        AtualizacaoApp.registraVersaoSincronizada(Dados.app)
        assertEquals(ComunicaActivity::class.java.name, rotaDoSplash().component!!.className)
        assertTrue(ComunicaActivity.forcarTotal)

        // synced today, but this version never completed a Total sync
        ComunicaActivity.forcarTotal = false
        // updateLastUpdate takes only the context, so the company is put back into the session
        // first to mark it as synced today.
        Global.setEmpresa(empresa)
        EmpresaDB().updateLastUpdate(Dados.app)
        // Clearing the app preferences removes the mark left by registraVersaoSincronizada, so the
        // version counts as never synced even though the date is current.
        Dados.app.getSharedPreferences(AppPrefs.PREFS_NAME, 0).edit().clear().commit()
        assertEquals(ComunicaActivity::class.java.name, rotaDoSplash().component!!.className)
        assertTrue(ComunicaActivity.forcarTotal)
    }
}

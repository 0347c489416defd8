/*
 * Robolectric tests that drive the home screen from each way into it: the config screen saves a
 * company and login opens the dashboard, the company chip switches companies, a crash leaves a log
 * that the drawer menu shares, and a missing session sends the user back to the splash. Every test
 * clears the static session in @Before, because that state outlives a test in the sandbox. Data is
 * seeded through Dados, then the screen is built. Dados.espera idles the main looper until work
 * done in the background shows the expected text.
 */
package br.com.zenronor.sarandroid

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.database.EmpresaDB
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun limpa() = Dados.limpaSessao()

    /**
     * Reads a label through Dados.texto, which turns non-breaking spaces into plain ones, so
     * currency compares as typed, e.g. "R$ 150,00".
     */
    private fun HomeActivity.texto(id: Int) = Dados.texto(findViewById<TextView>(id).text)

    @Test
    fun empresaCadastradaEntraNaHomeComOsNumerosDosPedidosLocais() {
        val config = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        fun preenche(vararg campos: Pair<Int, String>) = campos.forEach { (id, valor) -> config.findViewById<EditText>(id).setText(valor) }
        // The same connection values are typed once before and once after switching to the
        // internal connection option, so both connection forms hold them.
        val conexao = arrayOf(R.id.etHost_config to "erp.example", R.id.etPort_config to "5432",
                              R.id.etDBname_config to "erp", R.id.etUser_config to "sar", R.id.etPassword_config to "x")
        preenche(R.id.etIdERP_empresa to "3", R.id.etIdMatriz_empresa to "1", R.id.etPassword_empresa to "segredo",
                 R.id.etCod_representante to "7", *conexao)
        config.findViewById<TextView>(R.id.rbConexaoInterna_config).performClick()
        preenche(*conexao)
        config.findViewById<TextView>(R.id.btSalvar_config).performClick()
        // Saving is expected to close the config screen; the company it saved stays as the session
        // company read below.
        assertTrue(config.isFinishing)

        // what the forced Total sync leaves behind: today's date and this version marked as synced
        val idEmpresa = Global.getEmpresa().id
        EmpresaDB().updateLastUpdate(Dados.app)
        AtualizacaoApp.registraVersaoSincronizada(Dados.app)
        // Two orders are seeded: status 1 for 100.0 and status 2 for 50.0. Both count in the
        // summary (2 orders, 100 + 50 = R$ 150,00), but only the status 1 order counts in the
        // pipeline (R$ 100,00, caption count 1).
        Dados.pedido(idEmpresa, 1, 100.0, status = 1)
        Dados.pedido(idEmpresa, 2, 50.0, status = 2)

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etPassword).setText("segredo")
        login.findViewById<TextView>(R.id.btEntrar).performClick()
        // The intent the login started is handed to HomeActivity, so the home screen gets the same
        // extras a real launch would.
        val destino = shadowOf(login).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, destino.component!!.className)

        val home = Robolectric.buildActivity(HomeActivity::class.java, destino).setup().get()
        // The totals load off the main thread, so the test waits for the count before it reads the
        // values that depend on the same load.
        Dados.espera { home.texto(R.id.tv_resumo_pedidos_value) == "2" }
        assertEquals("R$ 150,00", home.texto(R.id.tv_resumo_valor_value))
        assertEquals("R$ 100,00", home.texto(R.id.tv_desemp_pipeline_value))
        assertEquals(home.getString(R.string.card_pipeline_kpi_caption, 1), home.texto(R.id.tv_desemp_pipeline_caption))
    }

    @Test
    fun trocarDeEmpresaMudaODashboard() {
        val alfa = Dados.empresa("ALFA", "1")
        val beta = Dados.empresa("BETA", "2")
        Dados.pedido(alfa.id, 1, 10.0, status = 1)
        (1..3).forEach { Dados.pedido(beta.id, it + 10, 20.0, status = 1) }
        Global.loadEmpresa(Dados.app, alfa)

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        Dados.espera { home.texto(R.id.tv_resumo_pedidos_value) == "1" }
        assertEquals("ALFA", home.texto(R.id.chip_empresa))

        home.findViewById<TextView>(R.id.chip_empresa).performClick()
        // The selector fragment tagged "company_selector" may not have its list ready at once, so
        // the test waits until its adapter exists.
        Dados.espera { home.supportFragmentManager.findFragmentByTag("company_selector")?.view?.findViewById<RecyclerView>(R.id.rv_empresas)?.adapter != null }
        val lista = home.supportFragmentManager.findFragmentByTag("company_selector")!!.requireView().findViewById<RecyclerView>(R.id.rv_empresas)
        val adapter = lista.adapter!!
        // Each row is bound by hand into a fresh view holder of type 0, because the list may not
        // lay out any rows here. The BETA row is then picked by its name.
        val linhaBeta = (0 until adapter.itemCount).map { adapter.createViewHolder(lista, 0).also { h -> adapter.bindViewHolder(h, it) } }
            .first { it.itemView.findViewById<TextView>(R.id.tv_empresa_nome).text == "BETA" }
        linhaBeta.itemView.performClick()

        Dados.espera { home.texto(R.id.tv_resumo_pedidos_value) == "3" }
        assertEquals("R$ 60,00", home.texto(R.id.tv_resumo_valor_value))
        assertEquals("BETA", home.texto(R.id.chip_empresa))
        // The choice must also be saved in the app preferences; the default of -1 makes the check
        // fail if the key is missing.
        assertEquals(beta.id, home.getSharedPreferences(AppPrefs.PREFS_NAME, 0).getInt(AppPrefs.PREF_EMPRESA_ATIVA_ID, -1))
    }

    @Test
    fun crashGravaLogQueOItemDoMenuCompartilha() {
        // a quiet previous handler, so the app's handler (installed again over it) has one to pass the crash to
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        // Running onCreate again installs the app's crash handler over the quiet one set above.
        Dados.app.onCreate()
        // join waits until the handler has finished with the crash before the number of logs is
        // counted.
        Thread { throw IllegalStateException("falha de teste") }.apply { start(); join() }
        assertEquals(1, CrashLogs.listar(Dados.app).size)

        Global.loadEmpresa(Dados.app, Dados.empresa("ALFA", "1"))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_drawer_log_erro, 0)
        drawer.closeDrawer(GravityCompat.START, false)

        // Sharing is expected to open a chooser wrapping an ACTION_SEND. The log is read back
        // through the content resolver from its EXTRA_STREAM URI and must hold both the exception
        // text and a session line.
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val envio = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        val conteudo = Dados.app.contentResolver.openInputStream(envio.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.bufferedReader().readText()
        assertTrue(conteudo.contains("falha de teste"))
        assertTrue(conteudo.contains("sessao: "))
    }

    @Test
    fun telaSemSessaoVoltaAoSplash() {
        // The @Before hook left no session, so the home screen must finish at once and start
        // SplashScreen.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(home.isFinishing)
        assertEquals(SplashScreen::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}

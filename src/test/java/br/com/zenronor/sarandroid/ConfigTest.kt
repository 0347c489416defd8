/*
 * Robolectric tests of the configuration screen: each fills fields through small helpers, clicks
 * buttons, then checks what was saved through the database classes, Global and the shared
 * preferences. The cases are a new company with both connections, FTP and a representative; a
 * company with only the external connection that then logs in and is saved again; editing the
 * company already in the session; and the restore button together with incomplete FTP data.
 */
package br.com.zenronor.sarandroid

import android.content.Context
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import br.com.zenronor.sarandroid.comunicacao.ComunicaActivity
import br.com.zenronor.sarandroid.database.ConfigDB
import br.com.zenronor.sarandroid.database.ConfigFtpBD
import br.com.zenronor.sarandroid.database.EmpresaDB
import br.com.zenronor.sarandroid.database.RepresentanteDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfigTest {

    /**
     * Runs before every test; the single() and isEmpty() checks below rely on each test starting
     * without companies left by another.
     */
    @Before
    fun limpa() = Dados.limpaSessao()

    /**
     * Sets the text of each (view id, text) pair; every id must name an EditText in this screen.
     */
    private fun ConfigActivity.preenche(vararg campos: Pair<Int, String>) =
        campos.forEach { (id, valor) -> findViewById<EditText>(id).setText(valor) }

    /**
     * Fills the five connection fields with fixed values and the given host. They go to whichever
     * connection, external or internal, is selected, as the tipo 0 and tipo 1 rows checked below
     * show.
     */
    private fun ConfigActivity.conexao(host: String) = preenche(R.id.etHost_config to host, R.id.etPort_config to "5432",
        R.id.etDBname_config to "erp", R.id.etUser_config to "sar", R.id.etPassword_config to "x")

    @Test
    fun cadastraEmpresaComAsDuasConexoesFtpERepresentante() {
        // The controller is kept so the lifecycle can be driven further down.
        val controle = Robolectric.buildActivity(ConfigActivity::class.java).setup()
        val tela = controle.get()
        tela.preenche(R.id.etIdERP_empresa to "3", R.id.etIdMatriz_empresa to "1", R.id.etPassword_empresa to "segredo",
                      R.id.etCod_representante to "7", R.id.etPassword_representante to "1",
                      R.id.etServidor_ftp to "ftp.example", R.id.etUsuario_ftp to "fotos", R.id.etPorta_ftp to "21", R.id.etPassword_ftp to "f")
        tela.conexao("externo.example")
        tela.findViewById<TextView>(R.id.rbConexaoInterna_config).performClick()
        tela.conexao("interno.example")
        // leaving and coming back with the internal connection checked shows and keeps its values
        controle.pause().stop().restart().start().resume()
        assertEquals("interno.example", tela.findViewById<EditText>(R.id.etHost_config).text.toString())
        tela.findViewById<CheckBox>(R.id.cbAvisaPedidosPendentes_opcap).isChecked = true
        tela.findViewById<TextView>(R.id.rbExibirClienteFantasia_config).performClick()
        tela.findViewById<TextView>(R.id.btSalvar_config).performClick()

        // A successful save finishes the screen; a failed one leaves it open, as the last test
        // checks.
        assertTrue(tela.isFinishing)
        val id = EmpresaDB().selectAll(Dados.app).single().id
        // tipo 0 holds the external connection and tipo 1 the internal one, both tied to the new
        // company's id.
        assertEquals("externo.example", ConfigDB().select(Dados.app, "tipo = 0 AND id_empresa = $id").host)
        assertEquals("interno.example", ConfigDB().select(Dados.app, "tipo = 1 AND id_empresa = $id").host)
        // The port typed as the text 21 is read back as the int 21.
        assertEquals(21, ConfigFtpBD().select(Dados.app, id).portaFTP)
        assertEquals(7, RepresentanteDB().selectSingle(Dados.app, "id_empresa = $id").codigo)
        val prefs = Dados.app.getSharedPreferences(Preferencia.NAME, Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean(Preferencia.OPCAO_AVISA_PEDIDOS_PENDENTES, false))
        assertEquals(Preferencia.OPCAO_EXIBIR_CLIENTE_FANTASIA, prefs.getInt(Preferencia.OPCAO_EXIBIR_CLIENTE, 0))
    }

    @Test
    fun empresaSoComAConexaoExternaSalvaEntraESalvaDeNovo() {
        val tela = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        tela.preenche(R.id.etIdERP_empresa to "3", R.id.etIdMatriz_empresa to "1", R.id.etPassword_empresa to "segredo",
                      R.id.etCod_representante to "7", R.id.etPassword_representante to "1")
        tela.conexao("externo.example")
        tela.findViewById<TextView>(R.id.btSalvar_config).performClick()
        assertTrue(tela.isFinishing)

        // Logs in with the company password saved above; the next started activity shows where the
        // login leads.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etPassword).setText("segredo")
        login.findViewById<TextView>(R.id.btEntrar).performClick()
        // a new company has never synced, so the login goes on to the forced Total
        assertEquals(ComunicaActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The internal connection that was never filled is still stored, with an empty host.
        assertEquals("", ConfigDB().select(Dados.app, "tipo = 1 AND id_empresa = ${Global.getEmpresa().id}").host)

        // saved again with its internal connection still empty, it stays the session's company
        val id = Global.getEmpresa().id
        // Opened with no fields filled, so it shows the session's company, and saving it must not
        // swap that company out.
        val outra = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        outra.findViewById<TextView>(R.id.btSalvar_config).performClick()
        assertTrue(outra.isFinishing)
        assertEquals(id, Global.getEmpresa().id)
    }

    @Test
    fun alteraAEmpresaDaSessaoSemCriarOutra() {
        Global.loadEmpresa(Dados.app, Dados.empresa("ALFA", "1"))
        val tela = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        // The screen opens prefilled with the host of the session company's connection.
        assertEquals("erp.example", tela.findViewById<EditText>(R.id.etHost_config).text.toString())

        tela.preenche(R.id.etHost_config to "novo.example")
        tela.findViewById<TextView>(R.id.btSalvar_config).performClick()

        // single() fails if saving created a second company instead of changing the first.
        val empresa = EmpresaDB().selectAll(Dados.app).single()
        assertEquals("ALFA", empresa.nome)
        assertEquals("novo.example", ConfigDB().select(Dados.app, "tipo = 0 AND id_empresa = ${empresa.id}").host)
    }

    @Test
    fun restaurarRepoeOUsuarioEFtpIncompletoNaoSalva() {
        val tela = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        tela.findViewById<TextView>(R.id.btRestaurar_config).performClick()
        // Restore puts the connection user back to sarplus.
        assertEquals("sarplus", tela.findViewById<EditText>(R.id.etUser_config).text.toString())

        tela.preenche(R.id.etIdERP_empresa to "3", R.id.etIdMatriz_empresa to "1", R.id.etCod_representante to "7",
                      R.id.etServidor_ftp to "ftp.example")
        tela.conexao("externo.example")
        tela.findViewById<TextView>(R.id.btSalvar_config).performClick()

        assertEquals("Preencha todos os campos das configurações do ftp", ShadowToast.getTextOfLatestToast())
        assertFalse(tela.isFinishing)
        // The FTP check stops the whole save, so no company is stored either.
        assertTrue(EmpresaDB().selectAll(Dados.app).isEmpty())
    }
}

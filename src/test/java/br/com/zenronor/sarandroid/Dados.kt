package br.com.zenronor.sarandroid

import android.app.Application
import android.os.Looper
import br.com.zenronor.sarandroid.comunicacao.ComunicaActivity
import br.com.zenronor.sarandroid.database.DatabaseHelper
import br.com.zenronor.sarandroid.database.EmpresaDB
import br.com.zenronor.sarandroid.vo.Empresa
import br.com.zenronor.sarandroid.vo.Representante
import org.joda.time.DateTime
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Seeds the app's SQLite through its own classes (EmpresaDB) or plain SQL, for the home-area tests. */
object Dados {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Static session state outlives a test in Robolectric's sandbox. */
    fun limpaSessao() {
        Global.setEmpresa(null)
        Global.pedido = null
        ComunicaActivity.forcarTotal = false
    }

    /** A company saved by EmpresaDB.salvar, as a sync leaves it, with its last sync [diasSemSync] days ago. */
    fun empresa(nome: String, senha: String, diasSemSync: Int = 0): Empresa {
        val e = Empresa().apply {
            this.nome = nome
            password = senha
            idERP = 1
            idMatriz = 1
            ultimaAtualizacao = DateTime.now().minusDays(diasSemSync).toDate()
            representante = Representante().apply { codigo = 7; this.nome = "JOAO DA SILVA"; password = "1"; formaPagComissao = "F" }
            listOf(configExterna, configInterna).forEach { it.host = "erp.example"; it.port = "5432"; it.dbname = "erp"; it.user = "sar"; it.password = "x" }
            configFTP.apply { servidorFTP = ""; usuarioFTP = ""; passwordFTP = "" }
        }
        Global.setEmpresa(e)
        EmpresaDB().salvar(app)
        Global.setEmpresa(null)
        return e
    }

    /** An order of company [idEmpresa] dated today, with its own client, town and payment form. */
    fun pedido(idEmpresa: Int, numero: Int, total: Double, status: Int) {
        val helper = DatabaseHelper(app)
        val db = helper.writableDatabase
        fun ultimoId() = db.rawQuery("SELECT last_insert_rowid()", null).use { it.moveToFirst(); it.getInt(0) }
        db.execSQL("INSERT INTO municipio(id_empresa, id_erp, nome, md5) VALUES(?, ?, 'CIDADE', '')", arrayOf<Any>(idEmpresa, numero))
        val municipio = ultimoId()
        db.execSQL("INSERT INTO formapag(id_empresa, id_erp, codigo, descricao, ativo, parcelas, desco_perc, md5) VALUES(?, ?, ?, 'A VISTA', 1, 1, 0, '')", arrayOf<Any>(idEmpresa, numero, numero))
        val formaPag = ultimoId()
        db.execSQL("INSERT INTO cliente(id_empresa, id_erp, ativo, razao, pessoa, consfinal, cgcpf, suf_cgcpf, inscricao, id_municipio, md5) VALUES(?, ?, 1, 'CLIENTE', 1, 0, ?, '0001', '', ?, '')", arrayOf<Any>(idEmpresa, numero, "$numero", municipio))
        val cliente = ultimoId()
        db.execSQL("INSERT INTO pedido(id_empresa, numero, status, data, id_cliente, data_emissao, id_formapag, tipo, total) VALUES(?, ?, ?, date('now', 'localtime'), ?, date('now', 'localtime'), ?, 1, ?)", arrayOf<Any>(idEmpresa, numero, status, cliente, formaPag, total))
        db.close()
        helper.close()
    }

    /** Idles the main looper until [cond] holds, for work the app runs on Dispatchers.IO. */
    fun espera(cond: () -> Boolean) {
        val limite = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("condição não atingida")
    }

    /** Currency as the screen shows it, with a plain space. */
    fun texto(s: CharSequence) = s.toString().replace('\u00A0', ' ')
}

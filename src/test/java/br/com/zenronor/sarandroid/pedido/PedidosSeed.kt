package br.com.zenronor.sarandroid.pedido

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.database.DatabaseHelper
import br.com.zenronor.sarandroid.database.EmpresaDB
import br.com.zenronor.sarandroid.vo.Empresa
import br.com.zenronor.sarandroid.vo.Representante
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.io.File
import java.util.Date

/** Test data for the order screens: an active company, two clients, a product, a payment term. */
object PedidosSeed {

    /** Registers a company with EmpresaDB and makes it active with Global.loadEmpresa, as LoginActivity does. */
    fun empresa(ctx: Context) {
        val emp = Empresa().apply {
            nome = "ZENRONOR"; razao = "ZENRONOR DISTRIBUIDORA LTDA"; cnpj = "00000000000100"; password = "1"
            idERP = 1; idMatriz = 1; ultimaAtualizacao = Date()
            representante = Representante().apply { codigo = 7; nome = "JOAO REPRESENTANTE"; password = "1"; formaPagComissao = "F" }
            configFTP = null
            for (c in listOf(configExterna, configInterna)) c.apply { host = "erp.exemplo"; port = "5432"; dbname = "sar"; user = "sar"; password = "1" }
        }
        Global.setEmpresa(emp)
        EmpresaDB().salvar(ctx)
        Global.loadEmpresa(ctx, emp)
        Global.pedido = null
        sql(ctx) { db ->
            val e = emp.id
            ins(db, "municipio", "id_empresa" to e, "id_erp" to 1, "nome" to "CURITIBA", "uf" to "PR", "md5" to "m")
            ins(db, "formapag", "id_empresa" to e, "id_erp" to 1, "codigo" to 1, "descricao" to "A VISTA", "ativo" to 1,
                "parcelas" to 1, "desco_perc" to 0.0, "md5" to "m")
            ins(db, "produto", "id_empresa" to e, "id_erp" to 10, "codigo" to "10", "referencia" to "R10", "nome" to "PARAFUSO",
                "descr_det" to "PARAFUSO SEXTAVADO", "ativo" to 1, "cod_barra" to "", "unidade" to "UN", "tipo" to "P",
                "valor1" to 2.5, "valor2" to 2.5, "valor3" to 2.5, "dt_atual" to "2024-01-01", "md5" to "m", "peso" to 0.1)
            for ((id, razao) in listOf(1 to "MERCADO ALFA", 2 to "LOJA BETA"))
                ins(db, "cliente", "id_cliente" to id, "id_empresa" to e, "id_erp" to 100 + id, "ativo" to 1, "razao" to razao,
                    "pessoa" to 1, "consfinal" to 0, "cgcpf" to "1111111100010$id", "suf_cgcpf" to "", "inscricao" to "ISENTO",
                    "id_municipio" to 1, "md5" to "m")
        }
    }

    fun sql(ctx: Context, bloco: (SQLiteDatabase) -> Unit) {
        val h = DatabaseHelper(ctx)
        val db = h.writableDatabase
        try { bloco(db) } finally { db.close(); h.close() }
    }

    fun ins(db: SQLiteDatabase, tabela: String, vararg v: Pair<String, Any>): Long =
        db.insertOrThrow(tabela, null, ContentValues().apply {
            for ((k, x) in v) when (x) { is Int -> put(k, x); is Double -> put(k, x); else -> put(k, x.toString()) }
        })

    /** Lets the main looper run until the IO work the screen started has shown its result. */
    /** Reads the PDF the viewer intent points at (a chooser around ACTION_VIEW) through its FileProvider uri. */
    fun textoDoPdf(ctx: Context, chooser: Intent): String {
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("br.com.zenronor.sarandroid.fileprovider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // the uri's path names the file under provider_paths' external-files root ("external_files")
        return File(ctx.getExternalFilesDir(null), view.data!!.path!!.removePrefix("/external_files/")).readText()
    }
}

package br.com.zenronor.sarandroid.postgres

import android.util.Log
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.WarningException
import java.sql.Connection
import java.sql.SQLException

/**
 * Recupera na base de dados do servidor de redes as pautas ativas para o representante que está acessando o
 * sistema.
 */
class PautaAtivaPGSQL(private val conn: Connection){
    /**
     * Converte um lista de códigos de pauta em uma String delimitada por vírgula para usar
     * em uma instrução SQL
     */
    @Throws(WarningException::class, SQLException::class)
    fun codigosParaSql() = selectCodigos().let{lista ->
        if(lista.isEmpty()) "-1" else lista.joinToString(", ")
    }

    /**
     * Recupera todos os códigos de pauta que estão disponíveis para o representante que está autenticado no sistema
     */
    @Throws(WarningException::class, SQLException::class)
    fun selectCodigos(): List<Int> {
        val lista = mutableListOf<Int>()
        montaSql().apply{
            Log.i("SQL PAUTAS ATIVAS", this)
            // use closes the statement and result set even when the query throws.
            conn.prepareStatement(this).use{
                it.executeQuery().use{

                    while(it.next()) {
                        lista.add(it.getInt(1))
                    }
                }
            }
        }
        Log.i("SQL PAUTAS ATIVAS", "Pautas disponiveis para o representante: $lista")
        return lista
    }

    @Throws(WarningException::class)
    private fun montaSql(): String {
        val emp = Global.getEmpresa()
        val codigo = emp.representante.codigo
        // In "sig" an idERP above 9000 is offset, so 9012 becomes company 12. Otherwise idMatriz
        // is used.
        val idEmpresa = if(Global.sistema == "sig" && emp.idERP > 9000) emp.idERP - 9000 else emp.idMatriz
        val nomeTabela = if(Global.sistema == "sig") "sig.corrent" else "gerente.clientes"
        val codigoCliente = "C.cod_pauta"
        val codigoId = "P.codigo"

        val whereVendedor = "\n          WHERE V.id_empresa = $idEmpresa" +
                            "\n            AND V.codigo     = $codigo"
        val fromCliente = "\n                          FROM $nomeTabela C"

        val whereCliente = "\n                         WHERE C.cod_vendedor = $codigo" +
                           "\n                           AND C.ativo        = 1"

        // A code can come from both the vendor/config arrays and the active clients, so DISTINCT
        // keeps it once, and ORDER BY returns the codes in ascending order.
        val sql = "SELECT DISTINCT $codigoId\n" +
                  "  FROM gestao.pauta P\n" +
                  " WHERE P.ativo = 1\n" +
                  "   AND (ARRAY[$codigoId] <@ ANY(\n" +
                  "         SELECT ARRAY[V.cod_pauta1, V.cod_pauta2, V.cod_pauta3, V.cod_pauta4, V.cod_pauta5, V.cod_pauta6]\n" +
                  "                || CASE S.ativar_prod_pauta WHEN 1 THEN ARRAY[S.cod_pauta1, S.cod_pauta2, S.cod_pauta3] END\n" +
                  "           FROM gestao.vendedor AS V, gestao.sarcfg AS S" +
                  whereVendedor +
                  "\n            AND S.id_empresa = V.id_empresa)\n" +
                  "        OR $codigoId IN (SELECT $codigoCliente" +
                  fromCliente +
                  whereCliente +
                  "))\n" +
                  " ORDER BY $codigoId"

        return sql
    }

}

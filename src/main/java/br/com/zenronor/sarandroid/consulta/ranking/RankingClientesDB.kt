/*
 * Runs the read-only queries behind a per-company customer ranking and its customer detail views
 * against the local SQLite database, turning each result set into small immutable row classes.
 * Every public function goes through query, which opens a fresh database, runs one SQL statement
 * and closes everything before returning, so no state is shared between calls. Sales queries reuse
 * FILTRO_VENDA, and time windows come from desde, which is relative to SQLite's current date. The
 * receivables queries (clientesComVencido, financeiro) compare vencimento with JULIANDAY('NOW'),
 * which treats it as a Julian day number. For example, totalJanela with deDias = 30 and ateDias =
 * 60 sums orders dated from 60 days ago up to, but not including, 30 days ago.
 */
package br.com.zenronor.sarandroid.consulta.ranking

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import br.com.zenronor.sarandroid.database.DatabaseHelper
import org.joda.time.LocalDate

/**
 * Consultas do ranking de clientes sobre o banco local, cada uma com um [DatabaseHelper]
 * transitório.
 *
 * Universo da venda confirmada: `tipo = 1`, `status <> 3` e `data` atribuída.
 * "Vencido": `saldo > 0 AND vencimento < JULIANDAY('NOW')`.
 */
object RankingClientesDB {

    /** Universo da venda confirmada com data atribuída. */
    private const val FILTRO_VENDA =
        "pc.tipo = 1 AND pc.status <> 3 AND pc.data IS NOT NULL"

    /**
     * Opens a new helper and readable database for each call and hands the database to block. The
     * block must read everything it needs before it returns, because the database is closed right
     * after. Every caller here finishes reading its cursor inside the block for this reason.
     */
    private fun <T> query(ctx: Context, block: (SQLiteDatabase) -> T): T {
        val helper = DatabaseHelper(ctx)
        val db = helper.readableDatabase
        try {
            return block(db)
        } finally {
            // Runs in finally, so the database and then the helper are closed even when block or
            // the SQL throws. The exception still reaches the caller.
            db.close()
            helper.close()
        }
    }

    /**
     * Reads column i as an ISO date. SQL NULL gives null. A text value that LocalDate.parse
     * rejects also gives null instead of an exception. The queries pass date(...) results, which
     * are yyyy-MM-dd or NULL. For example, historicoDesde on a company with no sales gets a NULL
     * MIN and returns null.
     */
    private fun date(c: Cursor, i: Int): LocalDate? =
        if (c.isNull(i)) null else try {
            LocalDate.parse(c.getString(i))
        } catch (_: Exception) {
            null
        }

    /** Expressão SQLite da data de `dias` dias atrás. */
    private fun desde(dias: Int) = "date('now', '-$dias days')"

    /**
     * One ranked customer over the chosen window. qtdPedidos counts that customer's orders and
     * total is their summed order value.
     */
    data class ClienteRow(
        val idCliente: Int,
        val nome: String,
        val municipio: String?,
        val uf: String?,
        val qtdPedidos: Int,
        val total: Double,
    )

    /**
     * One segment (a marca or classe value, trimmed) and the item value sold in it, as returned by
     * mix.
     */
    data class GrupoRow(val nome: String, val valor: Double)

    /**
     * A product the customer never bought. qtdClientes is how many distinct customers bought it in
     * the window.
     */
    data class OportunidadeRow(
        val idErp: Int,
        val nome: String,
        val unidade: String?,
        val qtdClientes: Int,
    )

    /**
     * One product row from produtos. qtd and valor are sums over the matched items, and
     * ultimaCompra is the latest order date in the window, or null if it cannot be parsed.
     */
    data class ProdutoRow(
        val idErp: Int,
        val nome: String,
        val unidade: String?,
        val qtd: Double,
        val valor: Double,
        val qtdPedidos: Int,
        val ultimaCompra: LocalDate?,
    )

    /**
     * One order from pedidos. numero takes numero_erp first, then numero, then 0.
     */
    data class PedidoRow(
        val idPedidoConsulta: Int,
        val numero: Int,
        val data: LocalDate?,
        val status: Int,
        val total: Double,
    )

    /**
     * Open receivables of one customer, counting only titles with saldo > 0. aVencer is derived
     * rather than queried; see financeiro.
     */
    data class Financeiro(
        val aberto: Double,
        val vencido: Double,
        val aVencer: Double,
        val qtdVencidos: Int,
        val maxDiasAtraso: Int,
    )

    /** Data da primeira venda confirmada da empresa. */
    fun historicoDesde(ctx: Context, idEmpresa: Int): LocalDate? =
        query(ctx) { db ->
            db.rawQuery(
                "SELECT MIN(date(pc.data)) FROM pedido_consulta pc " +
                    "WHERE pc.id_empresa = ? AND $FILTRO_VENDA",
                arrayOf(idEmpresa.toString())
            ).use { c -> if (c.moveToFirst()) date(c, 0) else null }
        }

    /** Ranking de clientes por compras confirmadas nos últimos `dias`. */
    fun ranking(ctx: Context, idEmpresa: Int, dias: Int): List<ClienteRow> =
        query(ctx) { db ->
            db.rawQuery(
                """
                SELECT pc.id_cliente, cl.fantasia, cl.razao, m.nome, m.uf,
                       COUNT(*), COALESCE(SUM(pc.total), 0)
                  FROM pedido_consulta pc
                  JOIN cliente cl ON cl.id_cliente = pc.id_cliente
                  LEFT JOIN municipio m ON m.id_municipio = cl.id_municipio
                 WHERE pc.id_empresa = ? AND $FILTRO_VENDA
                   AND date(pc.data) >= ${desde(dias)}
                 GROUP BY pc.id_cliente
            """,
                arrayOf(idEmpresa.toString())
            ).use { c ->
                buildList {
                    // The SQL has no ORDER BY, so rows come in whatever order SQLite's grouping
                    // produces. The display name uses fantasia, falls back to razao when fantasia
                    // is null or blank, and is "" when both are null. For example, fantasia " "
                    // with razao "ACME LTDA" gives "ACME LTDA".
                    while (c.moveToNext()) {
                        add(
                            ClienteRow(
                                idCliente = c.getInt(0),
                                // Fantasia; razão social é o fallback.
                                nome = c.getString(1)?.takeIf { it.isNotBlank() } ?: (c.getString(2) ?: ""),
                                municipio = c.getString(3),
                                uf = c.getString(4),
                                qtdPedidos = c.getInt(5),
                                total = c.getDouble(6),
                            )
                        )
                    }
                }
            }
        }

    /**
     * Datas distintas de compra por cliente. Sem `idCliente`, monta o mapa de todos os
     * clientes; com, só o daquele cliente.
     */
    fun datasCompra(
        ctx: Context, idEmpresa: Int, idCliente: Int? = null
    ): Map<Int, List<LocalDate>> = query(ctx) { db ->
        val sql = """
            SELECT DISTINCT pc.id_cliente, date(pc.data) AS dia
              FROM pedido_consulta pc
             WHERE pc.id_empresa = ? AND $FILTRO_VENDA AND pc.id_cliente IS NOT NULL
             ${if (idCliente != null) "AND pc.id_cliente = $idCliente" else ""}
             ORDER BY pc.id_cliente, dia
        """
        // Keyed by customer id. Because the SQL orders by customer and day and uses DISTINCT, each
        // list is ascending with no repeated days. Customers without a parsable date are absent,
        // and no matching rows gives an empty map.
        val out = HashMap<Int, MutableList<LocalDate>>()
        db.rawQuery(sql, arrayOf(idEmpresa.toString())).use { c ->
            while (c.moveToNext()) {
                // Drops a row whose day is NULL or unparsable instead of failing the whole map.
                val d = date(c, 1) ?: continue
                // getOrPut creates the list on the first day seen for a customer, so later days
                // append in the SQL order.
                out.getOrPut(c.getInt(0)) { mutableListOf() }.add(d)
            }
        }
        // Returned as Map<Int, List<LocalDate>>, but the lists are the same mutable instances
        // built above.
        out
    }

    /** Clientes com saldo vencido. */
    fun clientesComVencido(ctx: Context, idEmpresa: Int): Set<Int> =
        query(ctx) { db ->
            db.rawQuery(
                "SELECT DISTINCT id_cliente FROM conta_receber " +
                    "WHERE id_empresa = ? AND saldo > 0 AND vencimento < JULIANDAY('NOW') " +
                    "AND id_cliente IS NOT NULL",
                arrayOf(idEmpresa.toString())
            ).use { c ->
                buildSet { while (c.moveToNext()) add(c.getInt(0)) }
            }
        }

    /**
     * Total confirmado do cliente entre `ateDias` dias atrás (incluso) e `deDias` dias atrás
     * (excluído).
     */
    fun totalJanela(ctx: Context, idEmpresa: Int, idCliente: Int, deDias: Int, ateDias: Int): Double =
        query(ctx) { db ->
            db.rawQuery(
                "SELECT COALESCE(SUM(pc.total), 0) FROM pedido_consulta pc " +
                    "WHERE pc.id_empresa = ? AND pc.id_cliente = ? AND $FILTRO_VENDA " +
                    "AND date(pc.data) >= ${desde(ateDias)} AND date(pc.data) < ${desde(deDias)}",
                arrayOf(idEmpresa.toString(), idCliente.toString())
            ).use { c -> if (c.moveToFirst()) c.getDouble(0) else 0.0 }
        }

    /** Pedidos do cliente nos últimos `dias`, do mais recente. */
    fun pedidos(ctx: Context, idEmpresa: Int, idCliente: Int, dias: Int): List<PedidoRow> =
        query(ctx) { db ->
            db.rawQuery(
                """
                SELECT pc.id_pedido_consulta, COALESCE(pc.numero_erp, pc.numero, 0), date(pc.data), pc.status, COALESCE(pc.total, 0)
                  FROM pedido_consulta pc
                 WHERE pc.id_empresa = ? AND pc.id_cliente = ? AND $FILTRO_VENDA
                   AND date(pc.data) >= ${desde(dias)}
                 ORDER BY pc.data DESC, pc.id_pedido_consulta DESC
            """,
                arrayOf(idEmpresa.toString(), idCliente.toString())
            ).use { c ->
                buildList {
                    // The first column is already sorted newest first by data, and ties are broken
                    // by the higher order id. Each row's date goes through date, so a malformed
                    // value gives data = null without dropping the order.
                    while (c.moveToNext()) {
                        add(
                            PedidoRow(
                                idPedidoConsulta = c.getInt(0),
                                numero = c.getInt(1),
                                data = date(c, 2),
                                status = c.getInt(3),
                                total = c.getDouble(4),
                            )
                        )
                    }
                }
            }
        }

    /**
     * Produtos que o cliente já comprou, agregados por `id_erp`. `dias` nulo = todo o
     * histórico.
     */
    fun produtos(ctx: Context, idEmpresa: Int, idCliente: Int, dias: Int?): List<ProdutoRow> =
        query(ctx) { db ->
            db.rawQuery(
                """
                SELECT p.id_erp, p.nome, p.unidade,
                       SUM(i.quantidade), SUM(i.quantidade * i.valor),
                       COUNT(DISTINCT pc.id_pedido_consulta), MAX(date(pc.data))
                  FROM peditem_consulta i
                  JOIN pedido_consulta pc ON pc.id_pedido_consulta = i.id_pedido_consulta
                  JOIN produto p ON p.id_produto = i.id_produto
                 WHERE pc.id_empresa = ? AND pc.id_cliente = ? AND $FILTRO_VENDA
                 ${if (dias != null) "AND date(pc.data) >= ${desde(dias)}" else ""}
                 GROUP BY p.id_erp, p.nome, p.unidade
                 ORDER BY 5 DESC
            """,
                arrayOf(idEmpresa.toString(), idCliente.toString())
            ).use { c ->
                buildList {
                    // Rows arrive sorted by revenue, the fifth selected column SUM(quantidade *
                    // valor), highest first. Grouping is by id_erp, name and unit together, so one
                    // id_erp with two different names becomes two rows. When dias is null the date
                    // filter is left out and the whole history is summed.
                    while (c.moveToNext()) {
                        add(
                            ProdutoRow(
                                idErp = c.getInt(0),
                                nome = c.getString(1) ?: "",
                                unidade = c.getString(2),
                                qtd = c.getDouble(3),
                                valor = c.getDouble(4),
                                qtdPedidos = c.getInt(5),
                                ultimaCompra = date(c, 6),
                            )
                        )
                    }
                }
            }
        }

    /** Mix de venda do cliente por campo de segmentação ("marca" ou "classe"), por valor. */
    fun mix(ctx: Context, idEmpresa: Int, idCliente: Int, dias: Int, coluna: String): List<GrupoRow> =
        query(ctx) { db ->
            require(coluna == "marca" || coluna == "classe")
            // This point is reached only after require has accepted coluna; any other value throws
            // IllegalArgumentException before SQL is built. Values are trimmed before grouping, so
            // "X " and "X" fall into one group. Null or blank segments are excluded, and groups
            // are sorted by value, highest first.
            db.rawQuery(
                """
                SELECT TRIM(p.$coluna), SUM(i.quantidade * i.valor)
                  FROM peditem_consulta i
                  JOIN pedido_consulta pc ON pc.id_pedido_consulta = i.id_pedido_consulta
                  JOIN produto p ON p.id_produto = i.id_produto
                 WHERE pc.id_empresa = ? AND pc.id_cliente = ? AND $FILTRO_VENDA
                   AND date(pc.data) >= ${desde(dias)}
                   AND p.$coluna IS NOT NULL AND TRIM(p.$coluna) <> ''
                 GROUP BY TRIM(p.$coluna)
                 ORDER BY 2 DESC
            """,
                arrayOf(idEmpresa.toString(), idCliente.toString())
            ).use { c ->
                buildList {
                    // The SQL filters out NULL segment values, so getString(0) has a value for
                    // every row.
                    while (c.moveToNext()) {
                        add(GrupoRow(c.getString(0), c.getDouble(1)))
                    }
                }
            }
        }

    /**
     * Oportunidades: produtos ativos vendidos nos últimos `dias` que o cliente nunca comprou,
     * ordenados por quantos clientes os compraram e depois pelo valor vendido.
     */
    fun oportunidades(
        ctx: Context, idEmpresa: Int, idCliente: Int, dias: Int, limite: Int
    ): List<OportunidadeRow> =
        query(ctx) { db ->
            db.rawQuery(
                """
                SELECT p.id_erp, p.nome, p.unidade, COUNT(DISTINCT pc.id_cliente) AS clientes
                  FROM peditem_consulta i
                  JOIN pedido_consulta pc ON pc.id_pedido_consulta = i.id_pedido_consulta
                  JOIN produto p ON p.id_produto = i.id_produto
                 WHERE pc.id_empresa = ? AND $FILTRO_VENDA
                   AND date(pc.data) >= ${desde(dias)}
                   AND p.ativo = 1
                   AND p.id_produto NOT IN (
                       SELECT i2.id_produto
                         FROM peditem_consulta i2
                         JOIN pedido_consulta pc2 ON pc2.id_pedido_consulta = i2.id_pedido_consulta
                        WHERE pc2.id_empresa = ? AND pc2.id_cliente = ? AND i2.id_produto IS NOT NULL)
                 GROUP BY p.id_erp, p.nome, p.unidade
                 ORDER BY clientes DESC, SUM(i.quantidade * i.valor) DESC
                 LIMIT ${limite}
            """,
                arrayOf(idEmpresa.toString(), idEmpresa.toString(), idCliente.toString())
            ).use { c ->
                buildList {
                    // Binding follows the order of the ? marks: company for the outer query, then
                    // company and customer for the NOT IN subquery. The exclusion covers the
                    // customer's whole history, not only the dias window. Inactive products are
                    // skipped. Results are sorted by distinct buyers, then by revenue, and cut to
                    // limite rows.
                    while (c.moveToNext()) {
                        add(
                            OportunidadeRow(
                                idErp = c.getInt(0),
                                nome = c.getString(1) ?: "",
                                unidade = c.getString(2),
                                qtdClientes = c.getInt(3),
                            )
                        )
                    }
                }
            }
        }

    /** Posição financeira do cliente: em aberto, vencido, a vencer e maior atraso em dias. */
    fun financeiro(ctx: Context, idEmpresa: Int, idCliente: Int): Financeiro =
        query(ctx) { db ->
            db.rawQuery(
                """
                SELECT COALESCE(SUM(saldo), 0),
                       COALESCE(SUM(CASE WHEN vencimento < JULIANDAY('NOW') THEN saldo END), 0),
                       COUNT(CASE WHEN vencimento < JULIANDAY('NOW') THEN 1 END),
                       COALESCE(MAX(CASE WHEN vencimento < JULIANDAY('NOW') THEN CAST(JULIANDAY('NOW') - vencimento AS INTEGER) END), 0)
                  FROM conta_receber
                 WHERE id_empresa = ? AND id_cliente = ? AND saldo > 0
            """,
                arrayOf(idEmpresa.toString(), idCliente.toString())
            ).use { c ->
                if (!c.moveToFirst()) {
                    // An aggregate query without GROUP BY returns one row, and COALESCE turns
                    // empty sums into 0. This branch is the fallback if no row comes back.
                    Financeiro(0.0, 0.0, 0.0, 0, 0)
                } else {
                    // Titles whose vencimento is NULL fail the overdue CASE. They count toward
                    // aberto but not vencido, so they end up in aVencer.
                    val aberto = c.getDouble(0)
                    val vencido = c.getDouble(1)
                    // aVencer = aberto - vencido; for example 1000.0 open with 300.0 overdue gives
                    // 700.0. maxDiasAtraso truncates fractional days, so a title due 2.7 days ago
                    // counts as 2.
                    Financeiro(
                        aberto = aberto,
                        vencido = vencido,
                        aVencer = aberto - vencido,
                        qtdVencidos = c.getInt(2),
                        maxDiasAtraso = c.getInt(3),
                    )
                }
            }
        }
}

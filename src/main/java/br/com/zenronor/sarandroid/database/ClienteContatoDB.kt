/*
 * Saves and reads a client's contacts in the cliente_contato table, keyed by client and company
 * ids. insertAll replaces the client's whole contact set in one transaction. selectByCliente reads
 * that set back. Each public call opens its own DatabaseHelper and closes it before returning.
 */
package br.com.zenronor.sarandroid.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import br.com.zenronor.sarandroid.vo.ClienteContato

class ClienteContatoDB {

    fun insertAll(context: Context, idCliente: Int, idEmpresa: Int, contatos: List<ClienteContato>) {
        val helper = DatabaseHelper(context)
        val db: SQLiteDatabase = helper.writableDatabase
        try {
            db.beginTransaction()
            // Deleting first makes this a full replace, so an empty list leaves the client with no
            // contacts.
            deleteByCliente(idCliente, idEmpresa, db)
            // copy puts the given client and company ids on every contact, so any ids already on
            // the list items are ignored.
            contatos.forEach { insert(it.copy(idCliente = idCliente, idEmpresa = idEmpresa), db) }
            // If any insert throws, this line is skipped and endTransaction rolls back, undoing
            // the delete as well.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            db.close()
            helper.close()
        }
    }

    private fun insert(contato: ClienteContato, db: SQLiteDatabase) {
        // Doubling single quotes keeps the text inside the SQL literal, so Ana's becomes 'Ana''s'.
        val nome     = contato.nome.replace("'", "''")
        val whatsapp = contato.whatsapp.replace("'", "''")
        db.execSQL(
            "INSERT INTO cliente_contato(id_cliente, id_empresa, nome, whatsapp) " +
            "VALUES (${contato.idCliente}, ${contato.idEmpresa}, '$nome', '$whatsapp')"
        )
    }

    private fun deleteByCliente(idCliente: Int, idEmpresa: Int, db: SQLiteDatabase) {
        db.execSQL("DELETE FROM cliente_contato WHERE id_cliente = $idCliente AND id_empresa = $idEmpresa")
    }

    fun selectByCliente(context: Context, idCliente: Int, idEmpresa: Int): List<ClienteContato> {
        val result = mutableListOf<ClienteContato>()
        val helper = DatabaseHelper(context)
        val db = helper.readableDatabase
        try {
            val cursor = db.rawQuery(
                "SELECT id_contato, id_cliente, id_empresa, nome, whatsapp " +
                "FROM cliente_contato WHERE id_cliente = ? AND id_empresa = ?",
                arrayOf(idCliente.toString(), idEmpresa.toString())
            )
            while (cursor.moveToNext()) {
                result.add(
                    ClienteContato(
                        idContato = cursor.getInt(0),
                        idCliente = cursor.getInt(1),
                        idEmpresa = cursor.getInt(2),
                        nome      = cursor.getString(3) ?: "",
                        whatsapp  = cursor.getString(4) ?: ""
                    )
                )
            }
            cursor.close()
        } finally {
            db.close()
            helper.close()
        }
        return result
    }
}

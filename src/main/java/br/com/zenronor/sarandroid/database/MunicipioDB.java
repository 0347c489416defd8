/*
 * Keeps a local SQLite municipio table in step with a list of Municipio objects and reads rows
 * back as Municipio objects. salvar loads the stored id_erp-to-md5 map for the current company
 * through selectIdMd5. It then inserts rows whose id_erp is absent, updates those whose md5
 * differs and skips matching ones, all inside one transaction. Inserts, updates and both id maps
 * are scoped to Global.getEmpresa(), while selectAll and select are not. Methods that take a
 * SQLiteDatabase leave opening and closing it to the caller; salvar and selectAll open and close
 * their own.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.vo.Municipio;

import java.util.ArrayList;
import java.util.List;

public class MunicipioDB {

    /**
     * Receives progress messages; salvar calls it without a null check, so the one-argument
     * constructor must be used before calling salvar.
     */
    private ComunicaCallback parent;

    /**
     * Leaves parent null, which suits only the methods that never post feedback.
     */
    public MunicipioDB() {
    }

    public MunicipioDB(ComunicaCallback parent) {
        this.parent = parent;
    }

    public void salvar(Context context, List<Municipio> municipios) throws Exception{
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();

            parent.postUserFeedback("Atualizando municípios: 0/" + municipios.size(), false, false);

            // Read on the same connection inside the transaction, so the map reflects the
            // company's rows before any change made here.
            SparseArray<String> md5Locais = selectIdMd5(db);

            // Array com total de operações do sync
            // 0: insert, 1: nothing, 2: update
            int[] sinc = new int[]{0,0,0};

            int i = 0;
            for (Municipio municipio : municipios) {
                // A missing key yields null and takes the insert path. With stored {10:"a"},
                // incoming id 10 with md5 "a" is skipped, id 10 with "b" is updated, and id 11 is
                // inserted.
                String md5 = md5Locais.get(municipio.getIdErp());
                if (md5 == null) {
                    sinc[0]++;
                    insert(municipio, db);
                }
                else if (md5.equals(municipio.getMd5())) {
                    sinc[1]++;
                    // Skipping also skips the progress post, so i counts only inserts and updates:
                    // with 5 municipalities of which 2 are unchanged, the last progress message
                    // reads 3/5.
                    continue;
                }
                else {
                    sinc[2]++;
                    update(municipio, db);
                }

                parent.postUserFeedback("Atualizando municípios: " + (++i) + "/" + municipios.size(), true, false);
            }

            // Se chegou aqui deu tudo certo
            db.setTransactionSuccessful();
            // Reports the full list size and the insert count only.
            parent.postUserFeedback(municipios.size() + " municípios atualizados. Novos: " + sinc[0] , false, false);

        } catch (Exception e) {
            throw e;
        }
        finally {
            // endTransaction commits only if setTransactionSuccessful was reached; any exception
            // thrown earlier makes it roll back every insert and update from this call.
            db.endTransaction();
            db.close();
            dbHelper.close();
        }
    }

    private boolean insert(Municipio municipio, SQLiteDatabase db) throws Exception {

        try {
            // id_empresa, id_erp and codigo_ibge are concatenated as numbers, while the four text
            // values are bound to the ? placeholders in the order nome, uf, pais, md5.
            String insert = "insert into municipio(id_empresa, id_erp, nome, uf, pais, codigo_ibge, md5) " +
                    "VALUES(" + Global.getEmpresa().getId() + ", " +
                    municipio.getIdErp() + ", " +
                    "?, " +
                    "?, " +
                    "?, " +
                    municipio.getCodigoIBGE() + ", " +
                    "?);";

            db.execSQL(insert, new Object[]{municipio.getNome(), municipio.getUf(),
                    municipio.getPais(), municipio.getMd5()});

            // Always true when it returns; failures surface only as exceptions.
            return true;

        }
        catch (Exception e) {
            // A failed statement is rethrown, so salvar rolls back the whole transaction.
            throw e;
        }
    }

    private boolean update(Municipio municipio, SQLiteDatabase db) throws Exception {

        try {
            String clausulaSet = " nome = ?," +
                    " uf = ?," +
                    " pais = ?," +
                    " codigo_ibge = " + municipio.getCodigoIBGE() + "," +
                    " md5 = ?";

            // Matches on both id_erp and company, the same key pair selectIdMd5 used to choose
            // this update.
            String where = " WHERE id_erp = " + municipio.getIdErp();
            where += "   AND id_empresa = " + Global.getEmpresa().getId() + ";";

            // The bound array must follow the placeholder order in clausulaSet: nome, uf, pais,
            // md5.
            db.execSQL("UPDATE municipio set" + clausulaSet + where, new Object[]{municipio.getNome(),
                    municipio.getUf(), municipio.getPais(), municipio.getMd5()});

            return true;

        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * whereClausule is appended as raw SQL after WHERE, and null returns every row. Rows are
     * ordered by uf then nome, with no company filter.
     */
    public List<Municipio> selectAll(Context context, String whereClausule) throws Exception {
        List<Municipio> municipios = new ArrayList<>();
        Municipio municipio = null;

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT id_municipio, id_erp, nome, uf, pais, codigo_ibge, md5")
                .append(" FROM municipio");

        if (whereClausule != null) {
            sql.append(" WHERE " + whereClausule);
        }

        sql.append(" ORDER BY uf, nome");

        Cursor cursor = db.rawQuery(sql.toString(), null);

        Log.d("qwe", cursor.getCount() + " linhas / " + sql.toString());

        while(cursor.moveToNext()) {
            municipio = new Municipio();

            municipio.setId(cursor.getInt(0));
            municipio.setIdErp(cursor.getInt(1));
            municipio.setNome(cursor.getString(2));
            municipio.setUf(cursor.getString(3));
            municipio.setPais(cursor.getString(4));
            municipio.setCodigoIBGE(cursor.getInt(5));
            municipio.setMd5(cursor.getString(6));

            municipios.add(municipio);
        }

        cursor.close();

        db.close();
        dbHelper.close();

        return municipios;
    }

    /**
     * Uses the caller's open database and leaves it open. If several rows share an id_erp, the
     * last one read overwrites the earlier ones in the map.
     */
    public SparseArray<String> selectIdMd5(SQLiteDatabase db) throws Exception {

        SparseArray<String> sparseArray = new SparseArray<>();

        Cursor cursor = db.rawQuery("select id_erp, md5 from municipio where id_empresa = " + Global.getEmpresa().getId(), null);
        while(cursor.moveToNext()) {
            sparseArray.put(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();

        return sparseArray;
    }

    /**
     * When no row has this id, the returned Municipio is a fresh object with default fields rather
     * than null.
     */
    public Municipio select(int idMunicipio, SQLiteDatabase db) throws Exception {

        Municipio municipio = new Municipio();

        Cursor cursor = db.rawQuery(
                "SELECT id_municipio, id_erp, nome, uf, pais, codigo_ibge, md5" +
                        " FROM municipio" +
                        " WHERE id_municipio = " + idMunicipio, null);
        if (cursor.moveToNext()) {
            municipio.setId(cursor.getInt(0));
            municipio.setIdErp(cursor.getInt(1));
            municipio.setNome(cursor.getString(2));
            municipio.setUf(cursor.getString(3));
            municipio.setPais(cursor.getString(4));
            municipio.setCodigoIBGE(cursor.getInt(5));
            municipio.setMd5(cursor.getString(6));
        }

        cursor.close();

        return municipio;
    }

    /**
     * Maps id_erp to the local id_municipio for the current company, so callers can translate ERP
     * ids into local keys with one query.
     */
    public SparseIntArray selectIdMunicipios(SQLiteDatabase db) throws Exception {

        SparseIntArray sparseArray = new SparseIntArray();

        Cursor cursor = db.rawQuery("select id_erp, id_municipio from municipio where id_empresa = " + Global.getEmpresa().getId(), null);
        while(cursor.moveToNext()) {
            sparseArray.put(cursor.getInt(0), cursor.getInt(1));
        }
        cursor.close();

        return sparseArray;
    }

}

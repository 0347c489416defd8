/*
 * Synchronizes the local sticms table with a list of ICMS ST records. salvar runs a DELETE and
 * then, in one transaction, inserts records missing locally and updates those whose md5 differs,
 * skipping unchanged ones. Progress messages go through the ComunicaCallback on the UI thread, so
 * salvar needs an instance built with a callback. getIcmsSt opens its own database to fetch one
 * row by company, ST code, UF, specific ST and contributor flag.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.vo.StIcms;

import java.util.List;

public class StIcmsBD {

    /**
     * Receives progress messages. It stays null with the no-arg constructor, and then salvar fails
     * at its first message.
     */
    ComunicaCallback parent;

    public StIcmsBD(){
        parent = null;
    }

    public StIcmsBD(ComunicaCallback callback){
        parent = callback;
    }

    /**
     * The DELETE runs inside the transaction, so it is rolled back if the later loop fails. A
     * null listSt throws at the first progress message, before anything is deleted.
     */
    public void salvar(Context context, List<StIcms> listSt) throws Exception {
        final DatabaseHelper mDbHelper = new DatabaseHelper(context);
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // cont[0] counts inserted records and cont[1] counts updated ones.
        final int[] cont = new int[]{0,0};

        postUserFeedback("Atualizando ST: " + cont[0] + "/" + listSt.size(), false, false);

        try {
            db.beginTransaction();
            db.execSQL("DELETE FROM sticms " +
                    "WHERE id_sticms_erp= " + Global.getEmpresa().getIdERP());
            if (listSt != null && !listSt.isEmpty()) {
                // The md5 map is read after the DELETE inside the same transaction, so deleted
                // rows appear missing and are inserted again.
                SparseArray<String> mapMd5 = this.getMd5(db, Global.getEmpresa().getId());
                int processados = 0;
                for (StIcms st : listSt) {
                    // SparseArray.get returns null for an unknown id, which routes that record to
                    // insert. For example, with stored {10:"a", 11:"b"} and a list of 10/"a",
                    // 11/"c", 12/"x", the result is skip, update, insert, and the final message is
                    // "Foram atualizados 2 de 3 ST's. Novos: 1".
                    String md5Smartphone = mapMd5.get(st.getIdStIcmsERP());
                    Log.d("ID ERP ST ICMS: ",st.getIdStIcmsERP()+"");
                    Log.d("MD5 PGSQL", st.getMd5());
                    if (md5Smartphone == null) {
                        cont[0]++;
                        this.insert(st, db);
                    } else if (!md5Smartphone.equals(st.getMd5())) {
                        cont[1]++;
                        this.update(st, db);
                    } else {
                        // Registro inalterado: nao conta no progresso
                        continue;
                    }
                    processados++;
                    // The progress count advances only on inserts and updates, so it can finish
                    // below listSt.size().
                    postUserFeedback("Atualizando ST: " + processados + "/" + listSt.size() + " ST's", true, false);
                }
            }
            // endTransaction in finally commits only when this line was reached. An exception
            // anywhere in the loop rolls back the DELETE and every write.
            db.setTransactionSuccessful();
            postUserFeedback("Foram atualizados " + (cont[0]+cont[1]) + " de " + listSt.size() + " ST's."
                    + " Novos: " + cont[0], false, false);
        } finally {
            // inTransaction is false only when beginTransaction itself was not reached.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
            mDbHelper.close();
        }
    }

    /**
     * Hands the message to the UI thread through parent.runOnUiThread and returns without waiting
     * for it to be shown.
     */
    private void postUserFeedback(final String MSG, final boolean bloq, final boolean addError) throws Exception {
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parent.postUserFeedback(MSG, bloq, addError);
            }
        });
    }

    /**
     * The four ? placeholders are bound in order: uf, st_especifica, modal_bc_icmsst and md5. The
     * company ids come from Global, not from novo.
     */
    private void insert(StIcms novo, SQLiteDatabase db) throws Exception {
        StringBuilder sql = new StringBuilder("INSERT INTO sticms(");
        sql.append("id_sticms_erp, id_empresa, id_empresa_erp, cod_st, uf,");
        sql.append(" st_especifica,contribuinte_icms, perc_bc_icms, aliq_icms,");
        sql.append("modal_bc_icmsst, aliq_icmsst,somar_icmsst_nf, ");
        sql.append("perc_marg_vl_icmsst, md5) VALUES(");
        sql.append(novo.getIdStIcmsERP() + ",");
        sql.append(Global.getEmpresa().getId() + ",");
        sql.append(Global.getEmpresa().getIdERP() + ",");
        sql.append(novo.getCodigoST() + ", ");
        sql.append("?, ");
        sql.append("?,");
        sql.append(novo.getContribuinteIcms() + ",");
        sql.append(novo.getPercBCIcms() + ",");
        sql.append(novo.getAliqIcms() + ", ");
        sql.append("?,");
        sql.append(novo.getAliqIcmsST() + ",");
        sql.append((novo.isSomarIcmsSTNf() ? 1 : 0) + ",");
        sql.append(novo.getPercMargValorIcmsST() + ", ");
        sql.append("?);");

        Log.d("INSERT ST ICMS", sql.toString());
        db.execSQL(sql.toString(), new Object[]{novo.getUf(), novo.getStEspecifica(), novo.getModalBCIcmsST(), novo.getMd5()});
    }

    /**
     * Matches the row by ERP id and active company and also stores the new md5, so the next sync
     * finds the record unchanged.
     */
    private void update(StIcms upd, SQLiteDatabase db) throws Exception {
        StringBuilder sql = new StringBuilder("UPDATE sticms");
        sql.append("   SET cod_st              =  " + upd.getCodigoST());
        sql.append(",       uf                  = ?");
        sql.append(",       st_especifica       = ?");
        sql.append(",       contribuinte_icms   =  " + upd.getContribuinteIcms());
        sql.append(",       perc_bc_icms        =  " + upd.getPercBCIcms());
        sql.append(",       aliq_icms           =  " + upd.getAliqIcms());
        sql.append(",       modal_bc_icmsst     = ?");
        sql.append(",       aliq_icmsst         =  " + upd.getAliqIcmsST());
        sql.append(",       somar_icmsst_nf     =  " + (upd.isSomarIcmsSTNf() ? 1 : 0));
        sql.append(",       perc_marg_vl_icmsst =  " + upd.getPercMargValorIcmsST());
        sql.append(",       md5                 = ?");
        sql.append(" WHERE id_sticms_erp       =  " + upd.getIdStIcmsERP());
        sql.append("   AND id_empresa          =  " + Global.getEmpresa().getId());
        sql.append(";");

        Log.d("UPDATE ST ICMS", sql.toString());
        db.execSQL(sql.toString(), new Object[]{upd.getUf(), upd.getStEspecifica(), upd.getModalBCIcmsST(), upd.getMd5()});
    }

    /**
     * SELECT * makes the cursor indexes depend on the table's column order, from 0 for id to 14
     * for md5. String.valueOf turns a null uf or stEspecifica into the text "null". Query or
     * mapping errors are printed and not rethrown, and the result is null when no row matches.
     */
    public StIcms getIcmsSt(Context ctx, int idEmpresa, int cod_ST, String uf, String stEspecifica, int contribuinte_ICMS) throws Exception {
        final DatabaseHelper dbHelper = new DatabaseHelper(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();


        StringBuilder sql = new StringBuilder("SELECT *");
        sql.append("  FROM sticms WHERE id_empresa        =  " + idEmpresa);
        sql.append("   AND cod_st            =  " + cod_ST);
        sql.append("   AND UF                = ?");
        sql.append("   AND st_especifica     = ?");
        sql.append("   AND contribuinte_icms =  " + contribuinte_ICMS);

        Log.d("SQL GETICMST", sql.toString());

        StIcms result = null;
        Cursor cur = null;

        try {
            cur = db.rawQuery(sql.toString(), new String[]{String.valueOf(uf), String.valueOf(stEspecifica)});
            if (cur.moveToNext()) {
                result = new StIcms();
                result.setIdStIcms(cur.getInt(0));
                result.setIdStIcmsERP(cur.getInt(1));
                result.setIdEmpresa(cur.getInt(2));
                result.setIdEmpresaERP(cur.getInt(3));
                result.setCodigoST(cur.getInt(4));
                result.setUf(cur.getString(5));
                result.setStEspecifica(cur.getString(6));
                result.setContribuinteIcms(cur.getInt(7));
                result.setPercBCIcms(cur.getDouble(8));
                result.setAliqIcms(cur.getDouble(9));
                result.setModalBCIcmsST(cur.getString(10));
                result.setAliqIcmsST(cur.getDouble(11));
                result.setSomarIcmsSTNf(cur.getInt(12) == 1);
                result.setPercMargValorIcmsST(cur.getDouble(13));
                result.setMd5(cur.getString(14));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            db.close();
            dbHelper.close();
        }

        return result;
    }


    /**
     * Maps id_sticms_erp to the stored md5 for one company. When ERP ids repeat, the last row read
     * wins, because put overwrites.
     */
    private SparseArray<String> getMd5(SQLiteDatabase db, int idEmpresa) throws Exception {
        SparseArray<String> map = new SparseArray<String>();

        String sql = "SELECT id_sticms_erp, md5" +
                " FROM sticms WHERE id_empresa = " + idEmpresa;

        Cursor cur = db.rawQuery(sql, null);
        while (cur.moveToNext()) {
            map.put(cur.getInt(0), cur.getString(1));
        }
        cur.close();

        return map;
    }


}

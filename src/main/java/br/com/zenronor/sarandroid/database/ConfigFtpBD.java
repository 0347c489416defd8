/*
 * Keeps one FTP settings row per company in config_ftp. salvar opens its own database, checks
 * whether the current company from Global already has a row, and then updates or inserts. select
 * reads by a given company id and returns null when there is no row. delete removes the current
 * company's row using a database the caller supplies.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.vo.ConfigFTP;

public class ConfigFtpBD {

	public ConfigFtpBD() { }
	
	public void salvar(Context context,ConfigFTP vo)throws Exception {
		DatabaseHelper dh = new DatabaseHelper(context);
		SQLiteDatabase db = dh.getWritableDatabase();
		
		String sql = "SELECT id_empresa";
			sql += " FROM config_ftp";
			sql += " WHERE id_empresa = "+Global.getEmpresa().getId();
		
		Cursor c = db.rawQuery(sql, null);
		try {
			// On a fresh cursor, moveToNext reaches the first row, so finding any row means
			// update.
			if (c.moveToNext()){
				update(vo,db);
			}else{
				insert(vo,db);
			}
		} finally {
			c.close();
			db.close();
			dh.close();
		}
		
	}
	
	private void insert(ConfigFTP vo, SQLiteDatabase db) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO config_ftp(id_empresa,");
		sql.append(" servidor,");
		sql.append(" usuario,");
		sql.append(" password,");
		sql.append("porta)");
		// The company id and port are written as numbers. Server, user and password are bound to
		// the placeholders in that order.
		sql.append(" VALUES (").append(Global.getEmpresa().getId()).append(",");
		sql.append("?,");
		sql.append("?,");
		sql.append("?,");
		sql.append(vo.getPortaFTP()).append(");");
		
		try {
			db.execSQL(sql.toString(), new Object[]{vo.getServidorFTP(), vo.getUsuarioFTP(), vo.getPasswordFTP()});
		} catch (Exception e) {
			// Any SQL failure is rethrown as a plain Exception that carries only the message.
			throw new Exception(e.getLocalizedMessage());
		}
	}
	
	private void update(ConfigFTP vo, SQLiteDatabase db)throws Exception{
		String campoEmpresa = " id_empresa = "+Global.getEmpresa().getId();
		String servidorFTP = " servidor = ?";
		String usuarioFTP = " usuario = ?";
		String portaFTP = " porta = "+vo.getPortaFTP();
		String passFTP = " password = ?";
		String where= " WHERE id_empresa = "+Global.getEmpresa().getId();
		
		String sql = "UPDATE config_ftp SET"+campoEmpresa+","+servidorFTP+",";
		sql += usuarioFTP+",";
		sql += portaFTP+","+passFTP+where+";";
		
		db.execSQL(sql, new Object[]{vo.getServidorFTP(), vo.getUsuarioFTP(), vo.getPasswordFTP()});
	}
	
	/**
	 * Deletes by the current company from Global; the caller owns db and it is not closed here.
	 */
	public void delete(ConfigFtpBD ftp,SQLiteDatabase db)throws Exception{
		String sql="DELETE FROM config_ftp WHERE id_empresa = "+Global.getEmpresa().getId();
		db.execSQL(sql);
	}
	
	public ConfigFTP select(Context context,int idEmpresa) throws Exception{
		DatabaseHelper dh = new DatabaseHelper(context);
		SQLiteDatabase db = dh.getReadableDatabase();
		
		String sql = "SELECT id_config_ftp, id_empresa, servidor, ";
		sql += "      usuario, porta, password ";
		sql += "  FROM config_ftp ";
		sql += " WHERE id_empresa ="+idEmpresa;
		
		ConfigFTP vo = null;
		
		Cursor c = db.rawQuery(sql, null);
		// Cursor indexes follow the SELECT order, with porta at 4 before password at 5.
		if (c.moveToNext()){
			vo = new ConfigFTP();
			vo.setIdEmpresa(c.getInt(1));
			vo.setServidorFTP(c.getString(2));
			vo.setUsuarioFTP(c.getString(3));
			vo.setPortaFTP(c.getInt(4));
			vo.setPasswordFTP(c.getString(5));
		}
		
		c.close();
		db.close();
		dh.close();
		
		return vo;
	}
	
}

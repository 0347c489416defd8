/*
 * Stores and reads the connection settings rows of the config table: host, port, database name,
 * user, password and type. salvar works on a database the caller opened. It inserts when the id is
 * 0, taking the next id as max+1, and updates otherwise. Both paths stamp the row with the current
 * company from Global. select opens its own helper, reads the first row that matches a
 * caller-supplied WHERE fragment, and closes everything.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.vo.Config;

public class ConfigDB {
	
	public ConfigDB(){
		
	}
	
	
	/**
	 * The caller owns db; it is not closed here. For example, with ids 1 and 2 present a new
	 * config gets id 3, and in an empty table coalesce gives 0+1 = 1.
	 */
	public void salvar(SQLiteDatabase db, Config vo) throws Exception {
		
		Log.d("qwe", "config.getId() "+vo.getId());
		
		if (vo.getId() == 0){
			String sql = "select coalesce(max(id_config),0)+1 from config";
			
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst()){
				vo.setId(c.getInt(0));
			}
			c.close();
			
			insert(vo, db);
			
		}else{
			update(vo, db);
		}
	}
	
	private void insert(Config vo, SQLiteDatabase db) throws Exception {
		StringBuilder builder = new StringBuilder();
		
		builder.append("INSERT INTO config"+
					"( id_config, id_empresa, host, port, dbname, user, password, tipo)");
		builder.append(" VALUES(");
		// id, company and tipo are written as numbers and port as a quoted literal. The four ?
		// placeholders take host, dbname, user and password in that order.
		builder.append(vo.getId()+",");
		builder.append(Global.getEmpresa().getId()+",");
		builder.append("?,");
		builder.append("'"+vo.getPort()+"',");
		builder.append("?,");
		builder.append("?,");
		builder.append("?,");
		builder.append(vo.getTipo()+");");
		
		Log.d("wqe", builder.toString());
		
		db.execSQL(builder.toString(), new Object[]{vo.getHost(), vo.getDbname(), vo.getUser(), vo.getPassword()});
	}
	
	private void update(Config vo, SQLiteDatabase db) throws Exception {
		StringBuilder builder = new StringBuilder();
		
		builder.append("UPDATE config SET");
		builder.append(" id_empresa = "+Global.getEmpresa().getId()+",");
		builder.append(" host = ?,");
		builder.append(" port = '"+vo.getPort()+"',");
		builder.append(" dbname = ?,");
		builder.append(" user = ?,");
		builder.append(" password = ?,");
		builder.append(" tipo = "+vo.getTipo());
		// If no row has this id_config, the update changes nothing.
		builder.append(" WHERE id_config = "+vo.getId()+";");
		
		Log.d("wqe", builder.toString());
		
		db.execSQL(builder.toString(), new Object[]{vo.getHost(), vo.getDbname(), vo.getUser(), vo.getPassword()});
	}
	
	
	public boolean salvar(Config vo) {
		return false;
	}

	/**
	 * where is appended after "where", so it must be a non-empty SQL condition. If no row matches,
	 * the result is a Config with default fields, not null.
	 */
	public Config select(Context context, String where) throws Exception{
		
		Config config = new Config();
		
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		
		String rawSql = "";
		rawSql += "Select ";
			rawSql += "id_config, ";
			rawSql += "id_empresa, ";
			rawSql += "host, ";
			rawSql += "port, ";
			rawSql += "dbname, ";
			rawSql += "user, ";
			rawSql += "password, ";
			rawSql += "tipo";
		rawSql += " from config where ";
			rawSql += where;
		
		Log.d("qwe", rawSql);
		
		Cursor c = db.rawQuery(rawSql, null);
		
		Log.d("qwe", "count: "+c.getCount());
		
		if (c.moveToFirst()){
			int index = 0;
			
			config.setId	( c.getInt(index++) );
			// Skips id_empresa. Each index must follow the column order of the SELECT above.
			index++; //empresa
			config.setHost	( c.getString(index++) );
			config.setPort	( c.getString(index++) );
			config.setDbname( c.getString(index++) );
			config.setUser	( c.getString(index++) );
			config.setPassword(c.getString(index++) );
			config.setTipo	( c.getInt(index++) );
		}
		
		c.close();
		db.close();
		helper.close();
		
		return config;
	}
}

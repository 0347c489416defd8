/*
 * Saves and reads the current company, held in Global, in the empresa table of the local SQLite
 * database. salvar inserts or updates the company row, depending on whether the global company's
 * id is 0. It then saves the representative and both configurations through RepresentanteDB and
 * ConfigDB on the same open connection, and passes the Context to ConfigFtpBD for the FTP
 * configuration. Each public method opens its own DatabaseHelper and closes the database and then
 * the helper before returning; the later readers do this in finally blocks. Dates are written as
 * julianday numbers and read back as text through DATE() or DATETIME().
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.vo.Empresa;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EmpresaDB
{
	/**
	 * Writes Global.getEmpresa() first and its child objects after it, skipping any child that is
	 * null. The steps share no transaction, so an exception from a later save leaves the earlier
	 * writes in place.
	 */
	public void salvar(Context ctx) throws Exception
	{
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();

		// Salva representante da empresa, configuração interna e externa...
		RepresentanteDB repDB = new RepresentanteDB();
		ConfigDB        cfgDB = new ConfigDB();
		ConfigFtpBD cfgftpDB = new ConfigFtpBD();

		// Primeiro salva os dados da empresa...

		if (Global.getEmpresa().getId() == 0)
		{
			// Obtenção do ID oficial da tabela EMPRESA...
			Cursor cursor = db.rawQuery("select coalesce(max(id_empresa),0)+1 from empresa", null);

			// The aggregate always returns one row. On an empty table coalesce turns the null max
			// into 0, so the first company gets id 1; with ids 1 and 4 present, the next one is 5.
			if ( cursor.moveToFirst() )
				Global.getEmpresa().setId(cursor.getInt(0));

			cursor.close();

			// The id has to be set before this call, because insert writes getId() as id_empresa.
			insert(db);
		}
		else
			update(db);

		if (Global.getEmpresa().getRepresentante() != null)
			repDB.salvar(db, Global.getEmpresa().getRepresentante());

		if (Global.getEmpresa().getConfigExterna() != null)
			cfgDB.salvar(db, Global.getEmpresa().getConfigExterna());

		if (Global.getEmpresa().getConfigInterna() != null)
			cfgDB.salvar(db, Global.getEmpresa().getConfigInterna());

		if(Global.getEmpresa().getConfigFTP() != null)
			cfgftpDB.salvar(ctx, Global.getEmpresa().getConfigFTP());

		// The database is closed before its helper, the same order every method here uses.
		db.close();
		helper.close();
	}

	// Escapa aspas simples para uso em literais SQL
	private String sqlText(Object valor)
	{
		// Doubles each single quote so the value stays inside one SQL literal, e.g. D'Agua becomes
		// D''Agua. Because the parameter is an Object, a null value becomes the text "null", not
		// SQL NULL.
		return String.valueOf(valor).replace("'", "''");
	}

	private void insert(SQLiteDatabase db) throws Exception
	{
		StringBuilder comando = new StringBuilder();

		// The numbered column list and the VALUES list below must stay in the same order, since
		// values are matched to columns only by position.
		comando.append("INSERT INTO empresa( ");
		comando.append(" id_empresa, ");             // 1
		comando.append(" nome, ");                   // 2
		comando.append(" razao, ");                  // 3
		comando.append(" cnpj, ");                   // 4
		comando.append(" password, ");               // 5
		comando.append(" id_empresa_erp, ");         // 6
		comando.append(" id_empresa_matriz, ");      // 7
		comando.append(" ultima_atualizacao, ");     // 8
		comando.append(" origem_desc_max, ");        // 9
		comando.append(" uf, ");                     // 10
		comando.append(" id_portador_padrao, ");     // 11
		comando.append(" sistema, ");                // 12
		comando.append(" id_empresa_prod, ");        // 13
		comando.append(" id_empresa_grup) ");        // 14

		comando.append("VALUES (");
		// Numeric getters are appended without quotes; only text values go through sqlText.
		comando.append(Global.getEmpresa().getId()              + ",");
		comando.append("'"+sqlText(Global.getEmpresa().getNome())     +"',");
		comando.append("'"+sqlText(Global.getEmpresa().getRazao())    +"',");
		comando.append("'"+sqlText(Global.getEmpresa().getCnpj())     +"',");
		comando.append("'"+sqlText(Global.getEmpresa().getPassword()) +"',");
		comando.append(Global.getEmpresa().getIdERP()           + ",");
		comando.append(Global.getEmpresa().getIdMatriz()        + ",");

		// Wrapping the formatted date in julianday() stores a Julian day number, which the readers
		// convert back to text with DATE() or DATETIME().
		comando.append(" julianday('" + Util.formatDateDB(Global.getEmpresa().getUltimaAtualizacao()) + "'),");

		// origem_desc_max is the only column written as SQL NULL when absent; a null sistema is
		// written as empty text instead.
		comando.append((Global.getEmpresa().getOrigemDescMax() != null) ? "'"+sqlText(Global.getEmpresa().getOrigemDescMax())    +"'," : "NULL,");
		comando.append("'"+sqlText(Global.getEmpresa().getUf())               +"',");
		comando.append(Global.getEmpresa().getIdPortadorPadrao()        + ",");
		comando.append("'"+sqlText((Global.getEmpresa().getSistema() != null) ? Global.getEmpresa().getSistema() : "") +"',");
		comando.append(Global.getEmpresa().getIdEmpresaProd()           + ",");
		comando.append(Global.getEmpresa().getIdEmpresaGrup());
		comando.append(");");

		db.execSQL(comando.toString());
	}

	/**
	 * Rewrites every column of the row whose id_empresa matches the global company; if no row has
	 * that id, nothing changes and no error is raised.
	 */
	private void update(SQLiteDatabase db) throws Exception
	{
		StringBuilder comando = new StringBuilder();

		comando.append("UPDATE empresa SET");
		comando.append(" nome\t\t\t   = '" + sqlText(Global.getEmpresa().getNome())     + "',");
		comando.append(" razao \t \t\t   = '" + sqlText(Global.getEmpresa().getRazao())    + "',");
		comando.append(" cnpj \t\t\t   = '" + sqlText(Global.getEmpresa().getCnpj())     + "',");
		comando.append(" password \t       = '" + sqlText(Global.getEmpresa().getPassword()) + "',");
		comando.append(" id_empresa_erp    = " + Global.getEmpresa().getIdERP()           + ",");
		comando.append(" id_empresa_matriz = " + Global.getEmpresa().getIdMatriz()        + ",");

		comando.append(" ultima_atualizacao = julianday('" + Util.formatDateDB(Global.getEmpresa().getUltimaAtualizacao()) + "'),");

		comando.append(" origem_desc_max    = " + ((Global.getEmpresa().getOrigemDescMax() != null) ? "'" + sqlText(Global.getEmpresa().getOrigemDescMax()) + "'" : "NULL") + ",");
		comando.append(" uf                 = '" + sqlText(Global.getEmpresa().getUf())                + "',");
		comando.append(" id_portador_padrao = " + Global.getEmpresa().getIdPortadorPadrao()         + ",");
		comando.append(" sistema            = '" + sqlText((Global.getEmpresa().getSistema() != null) ? Global.getEmpresa().getSistema() : "") + "',");
		comando.append(" id_empresa_prod    = " + Global.getEmpresa().getIdEmpresaProd()            + ",");
		comando.append(" id_empresa_grup    = " + Global.getEmpresa().getIdEmpresaGrup());
		comando.append(" WHERE id_empresa   = " + Global.getEmpresa().getId());

		db.execSQL(comando.toString());
	}

	/**
	 * Returns every company row in the order SQLite yields them, or an empty list for an empty
	 * table. Cursor index i is the numbered column i+1 of the select. Column 7 comes through
	 * DATE(), so only the date part reaches deformatDateDB and the time of day is dropped.
	 */
	public List<Empresa> selectAll(Context ctx) throws Exception
	{
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		List<Empresa> retorno = new ArrayList<>();

		StringBuilder comando = new StringBuilder();
		comando.append("SELECT id_empresa, ");   // 1
		comando.append("nome, ");                // 2
		comando.append("razao, ");               // 3
		comando.append("cnpj, ");                // 4
		comando.append("password, ");            // 5
		comando.append("id_empresa_erp, ");      // 6
		comando.append("id_empresa_matriz, ");   // 7
		comando.append("DATE(ultima_atualizacao), "); // 8
		comando.append("origem_desc_max, ");     // 9
		comando.append("uf, ");                  // 10
		comando.append("id_portador_padrao, ");  // 11
		comando.append("sistema, ");             // 12
		comando.append("id_empresa_prod, ");     // 13
		comando.append("id_empresa_grup ");      // 14
		comando.append("FROM empresa");

		Cursor cursor = db.rawQuery(comando.toString(), null);

		Log.d("qweqwe","count "+cursor.getCount()+"\n"+comando.toString());
		Empresa empresa;

		// The cursor starts before the first row, so moveToNext visits each row exactly once.
		while ( cursor.moveToNext() )
		{
			empresa = new Empresa();

			empresa.setId                 ( cursor.getInt   (0) );
			empresa.setNome               ( cursor.getString(1) );

			// A null or empty name is replaced by "Sem nome", so callers that display the name
			// always get text.
			if (empresa.getNome() == null || empresa.getNome().isEmpty())
				empresa.setNome("Sem nome");

			empresa.setRazao              ( cursor.getString(2) );
			empresa.setCnpj               ( cursor.getString(3) );
			empresa.setPassword           ( cursor.getString(4) );
			empresa.setIdERP              ( cursor.getInt   (5) );
			empresa.setIdMatriz           ( cursor.getInt   (6) );

			empresa.setUltimaAtualizacao  ( Util.deformatDateDB(cursor.getString(7)) );

			// Origem do desconto máximo, pode ser nulo, logo, é preciso testar na chamadora...
			empresa.setOrigemDescMax      ( cursor.getString(8) );

			// Estado da empresa...
			empresa.setUf                 ( cursor.getString(9)  );

			empresa.setIdPortadorPadrao   ( cursor.getInt   (10) );

			// Identifica sistema...
			empresa.setSistema            ( cursor.getString(11) );

			empresa.setIdEmpresaProd      ( cursor.getInt   (12) );
			empresa.setIdEmpresaGrup      ( cursor.getInt   (13) );

			retorno.add(empresa);
		}

		cursor.close();
		db.close();
		helper.close();

		return retorno;
	}

	/**
	 * Returns true only if a row exists for empresa's id and its password equals the argument.
	 * COALESCE turns a stored NULL into empty text, so an empty argument matches a NULL password.
	 * A null argument never matches, and a missing row gives false.
	 */
	public boolean valida(Context ctx, String password, Empresa empresa)
	{
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		boolean valido = false;
		String comando = "SELECT COALESCE(password, '') FROM empresa WHERE id_empresa = " + empresa.getId();

		Cursor cursor = db.rawQuery(comando, null);

		// Ou deveria ter SÓ uma linha ou nenhuma e, de qualquer maneira, tem de ser o ID correto...
		if (cursor.moveToNext())
			valido = cursor.getString(0).equals(password);

		cursor.close();
		db.close();

		helper.close();

		return valido;
	}

	/**
	 * Sets the column to the device's local wall-clock time and puts new Date() on the global
	 * company, so the stored and in-memory values agree without reading the row back.
	 */
	public void updateLastUpdate(Context ctx) throws Exception
	{
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();

		// Alterar data da última atualização para AGORA...
		String update = "UPDATE empresa SET ultima_atualizacao = julianday(datetime('now', 'localtime')) WHERE id_empresa = " + Global.getEmpresa().getId();

		db.execSQL(update);
		Global.getEmpresa().setUltimaAtualizacao(new Date());

		db.close();
		helper.close();
	}

	/**
	 * Reads only the date part of the global company's last update, or returns null when no row
	 * has its id.
	 */
	public Date getUltimaAtualizacao(Context ctx) throws Exception
	{
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		String comando = "SELECT DATE(ultima_atualizacao) FROM empresa WHERE id_empresa = " + Global.getEmpresa().getId();
		Cursor cursor = db.rawQuery(comando, null);

		Date retorno = null;

		if (cursor.moveToNext())
			retorno = Util.deformatDateDB(cursor.getString(0));

		cursor.close();
		db.close();
		helper.close();

		return retorno;
	}

	/**
	 * Unlike getUltimaAtualizacao, DATETIME keeps the time and the result is returned as raw
	 * SQLite text in the form YYYY-MM-DD HH:MM:SS. It returns null when the row is missing or the
	 * column is NULL. The nested finally blocks close the cursor, then the database and helper,
	 * even if the query throws.
	 */
	public String getUltimaAtualizacaoFormatada(Context ctx, int idEmpresa) throws Exception
	{
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		String retorno = null;

		try {
			String comando = "SELECT DATETIME(ultima_atualizacao) FROM empresa WHERE id_empresa = " + idEmpresa;

			Cursor cursor = db.rawQuery(comando, null);

			try {
				if (cursor.moveToFirst())
					retorno = cursor.getString(0);
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
			helper.close();
		}

		return retorno;
	}

	/**
	 * Retorna a lista de todas as empresas, ordenada por nome
	 */
	public List<Empresa> getEmpresasDoRepresentante(Context ctx, int idRepresentante) throws Exception
	{
		// The column-to-setter mapping is the same as in selectAll. ORDER BY runs on the stored
		// names before the "Sem nome" substitution, so companies with a NULL name come first in
		// the list.
		List<Empresa> empresas = new ArrayList<>();
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		try {
			// O representante não é usado como filtro: retorna todas as empresas
			String sql = "SELECT id_empresa, nome, razao, cnpj, password, " +
						 "id_empresa_erp, id_empresa_matriz, DATE(ultima_atualizacao), " +
						 "origem_desc_max, uf, id_portador_padrao, sistema, " +
						 "id_empresa_prod, id_empresa_grup FROM empresa ORDER BY nome";

			Cursor cursor = db.rawQuery(sql, null);

			try {
				while (cursor.moveToNext()) {
					Empresa empresa = new Empresa();

					empresa.setId(cursor.getInt(0));

					String nome = cursor.getString(1);
					if (nome == null || nome.isEmpty()) {
						nome = "Sem nome";
					}
					empresa.setNome(nome);

					empresa.setRazao(cursor.getString(2));
					empresa.setCnpj(cursor.getString(3));
					empresa.setPassword(cursor.getString(4));
					empresa.setIdERP(cursor.getInt(5));
					empresa.setIdMatriz(cursor.getInt(6));
					empresa.setUltimaAtualizacao(Util.deformatDateDB(cursor.getString(7)));
					empresa.setOrigemDescMax(cursor.getString(8));
					empresa.setUf(cursor.getString(9));
					empresa.setIdPortadorPadrao(cursor.getInt(10));
					empresa.setSistema(cursor.getString(11));
					empresa.setIdEmpresaProd(cursor.getInt(12));
					empresa.setIdEmpresaGrup(cursor.getInt(13));

					empresas.add(empresa);
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
			helper.close();
		}

		return empresas;
	}

	/**
	 * Obtém dados de uma empresa pelo ID
	 */
	public Empresa getEmpresaById(Context ctx, int idEmpresa) throws Exception
	{
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		Empresa empresa = null;

		try {
			String sql = "SELECT id_empresa, nome, razao, cnpj, password, " +
						 "id_empresa_erp, id_empresa_matriz, DATE(ultima_atualizacao), " +
						 "origem_desc_max, uf, id_portador_padrao, sistema, " +
						 "id_empresa_prod, id_empresa_grup FROM empresa " +
						 "WHERE id_empresa = " + idEmpresa;

			Cursor cursor = db.rawQuery(sql, null);

			try {
				if (cursor.moveToFirst()) {
					empresa = new Empresa();
					empresa.setId(cursor.getInt(0));
					empresa.setNome(cursor.getString(1));

					if (empresa.getNome() == null || empresa.getNome().isEmpty()) {
						empresa.setNome("Sem nome");
					}

					empresa.setRazao(cursor.getString(2));
					empresa.setCnpj(cursor.getString(3));
					empresa.setPassword(cursor.getString(4));
					empresa.setIdERP(cursor.getInt(5));
					empresa.setIdMatriz(cursor.getInt(6));
					empresa.setUltimaAtualizacao(Util.deformatDateDB(cursor.getString(7)));
					empresa.setOrigemDescMax(cursor.getString(8));
					empresa.setUf(cursor.getString(9));
					empresa.setIdPortadorPadrao(cursor.getInt(10));
					empresa.setSistema(cursor.getString(11));
					empresa.setIdEmpresaProd(cursor.getInt(12));
					empresa.setIdEmpresaGrup(cursor.getInt(13));
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
			helper.close();
		}

		return empresa;
	}
}

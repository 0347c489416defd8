/*
 * Keeps the local SQLite cliente table in step with the client records received from the web
 * service, and loads them back with their joined municipio, formapag and pauta rows. Bulk sync
 * runs in a single transaction: it reads the stored md5 of each id_erp, looks up the local
 * municipio, and then inserts, skips or updates each incoming record. The write helpers insert,
 * updateErp and update build SQL that mixes inlined numeric literals with ? placeholders, and the
 * args list has to stay in placeholder order. Most public methods open their own DatabaseHelper
 * and close it before returning, while the methods that take an SQLiteDatabase work on the
 * caller's connection. Writes by id_erp and reads of the id_erp maps are limited to the company
 * returned by Global.getEmpresa().
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.FormaPagamento;
import br.com.zenronor.sarandroid.vo.Municipio;
import br.com.zenronor.sarandroid.vo.Pauta;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances keep no database state between calls; the only field is the callback used by the bulk
 * salvar to report progress.
 */
public class ClienteDB {
	
	/**
	 * Set only by the callback constructor and read only by the bulk salvar, so an instance built
	 * with the no-arg constructor must not call that method, because parent is null and the first
	 * postUserFeedback would throw NullPointerException.
	 */
	private ComunicaCallback parent;
	
	/**
	 * Construtor utilizado para operações via web service
	 * @param parent Activity que invocou o construtor (normalmente a Activity
	 * que está implementando a interface de callback).
	 */
	public ClienteDB(ComunicaCallback parent){
		this.parent = parent;
	}
	
	/**
	 * Construtor utilizado para operações realizadas localmente, dentro do aplicativo
	 */
	public ClienteDB(){}
	
	/**
	 * Grava a lista de cliente recebida via web service à base de dados local
	 * @param context Contexto de onde este método foi chamado
	 * @param list Lista de cliente retornada via web service
	 * @param limpar Se verdadeiro, inativa os clientes da empresa atual antes de gravar
	 * @throws Exception
	 */
	public void salvar(Context context, List<Cliente> list, boolean limpar) throws Exception{
		
		// The counters feed the debug log in the finally block: totalNull counts inserts of id_erp
		// values not yet stored, totalIgual counts records skipped as unchanged, and totalUpdated
		// counts rows rewritten.
		int totalNull 	 = 0;
		int totalIgual   = 0;
		int totalUpdated = 0;
		
		// A single transaction covers the optional reset and every row, so any exception
		// (including the missing-municipio WarningException) leaves the table as it was, because
		// setTransactionSuccessful is never reached.
		DatabaseHelper databaseHelper 	= new DatabaseHelper(context);
		SQLiteDatabase db 				= databaseHelper.getWritableDatabase();
		db.beginTransaction();
		
		try{
			
			// Reports a starting 0/N message before any work is done; with an empty list the loop
			// does nothing, and the final message reports 0 clientes and 0 novos.
			parent.postUserFeedback("Atualizando clientes: 0/" + list.size(), false, false);
			
			// The reset clears md5 for every row of the current company, so no stored md5 can
			// match an incoming one afterwards unless that one is also empty. In practice each
			// record already stored then goes through an update branch, and any row absent from
			// the list stays with ativo = 0.
			if(limpar){
				//limpar o clientes que estão vinculados ao erp atual
				db.execSQL("UPDATE cliente SET ativo = 0, md5 = '', suf_cgcpf = id_erp  WHERE id_empresa = " + Global.getEmpresa().getId());
			}
			// This map is read after the reset on purpose, so with limpar it holds the cleared md5
			// values. A get for an id_erp that has no row returns null, and that is what sends a
			// record to insert.
			SparseArray<String> idMd5List   		= selectIdMd5(db);
			// Maps the municipio id carried by each incoming record to the value stored in the
			// cliente row. SparseIntArray.get returns 0 for a missing key, so 0 works as the "not
			// found" marker below.
			SparseIntArray		municipiosIdList 	= new MunicipioDB().selectIdMunicipios(db);
			String 				md5;
			Municipio			municipio;
			
			int progress  = 0;
			
			for(Cliente item : list){
				
				md5 		= idMd5List.get(item.getIdErp());
				
				// For example, an incoming municipio id 4310 with no entry gives 0, and the whole
				// sync stops with a WarningException that names the client's id_erp and razao.
				int idErpMunicipio = municipiosIdList.get(item.getMunicipio().getId());
				
				if(idErpMunicipio == 0){
					String jucao = item.getIdErp() + " - " + item.getRazao() + "\n";
					throw new WarningException("Município não encontrado para cliente "+jucao+"Realize uma comunicação total para certificar-se de que os municipios estejam atualizados");
				}
				
				// Replaces the incoming municipio with one rebuilt from the looked-up value,
				// because insert, update and updateErp write getMunicipio().getId() straight into
				// id_municipio.
				municipio = new Municipio(idErpMunicipio);
				item.setMunicipio(municipio);
				
				// A null md5 means no row for this id_erp exists yet in the current company, so
				// the record is inserted.
				if(md5 == null){
					//adicionas os que nao existem na base de dados
					totalNull++;

					insert(item, db);

				}else if(md5.equals(item.getMd5())){
					//verifica se o md5 for igual, ou seja, o registro ja esta atualizado
					totalIgual++;
					// Unchanged records skip the progress message, so progress counts only rows
					// that were inserted or updated and can end below list.size().
					continue;
				}else{
					// Records from the service that carry no local id (0) are matched by id_erp
					// plus company. A record with a local id is matched by id_cliente instead.
					if(item.getId() == 0){
						totalUpdated++;
						updateErp(item, db);
					}else{
						totalUpdated++;
						update(item, db);
					}

				}
				
				// The second flag passed here is true only for the per-row messages; the opening
				// and closing messages pass false.
				this.parent.postUserFeedback("Atualizando clientes: " + (++progress) + "/" + list.size(), true, false);
				
			}

			// Marks the transaction to be committed. It runs only after every record has been
			// handled, so endTransaction in the finally block commits instead of rolling back.
			db.setTransactionSuccessful();
			
			// The total shown is the size of the whole list, skipped rows included; only the count
			// of new rows is given apart.
			this.parent.postUserFeedback((list.size()) + " clientes atualizados. Novos: " + totalNull, false, false);
			
		}finally{
			Log.d("ASD", "Total null: " + totalNull + " Total igual: " + totalIgual + " Total atualizado: " + totalUpdated);
			// endTransaction must run before db.close. Without a successful mark it rolls back
			// everything written since beginTransaction.
			db.endTransaction();
			db.close();
			databaseHelper.close();
		}

	}
	
	/**
	 * Verifica se o objeto já existe na base de dados local, se existir, atualiza, 
	 * signfica dizer que nunca foi negociado e portanto não possui uma id int identificador, 
	 * apenas id ERP. 
	 * @param context Contexto da aplicação
	 * @param cliente Objeto carregado em memória com as informações que serão persistidas no banco de dados
	 * @throws Exception
	 */
	public void salvar(Context context, Cliente cliente) throws Exception{
	
		// Opens a connection only for this one save and closes it afterwards, with no explicit
		// transaction, so the single statement commits at once.
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		//obtem referencia para o banco de dados
		SQLiteDatabase db 				= databaseHelper.getWritableDatabase();
		salvar(db, cliente);
		db.close();
		databaseHelper.close();
		
	}
	
	/**
	 * Verifica se o objeto já existe na base de dados local, se existir, atualiza, 
	 * signfica dizer que nunca foi negociado e portanto não possui uma id int identificador, 
	 * apenas id ERP. Este método é utilizado em conjunto com outra operação, por isso utiliza
	 * uma conexão com o banco que já foi previamente criada
	 * @param db Referencia para o banco de dados local
	 * @param cliente Objeto carregado em memória com as informações que serão persistidas no banco de dados
	 * @throws Exception
	 */
	private void salvar(SQLiteDatabase db, Cliente cliente) throws Exception{
		
		// Order matters: a record with no local id is always inserted, even if it has an id_erp.
		// Otherwise a positive id_erp picks the update keyed by id_erp and company, and only
		// records with a local id and no id_erp are updated by id_cliente.
		if(cliente.getId() == 0){
			insert(cliente, db);
		}else if(cliente.getIdErp() > 0){
			updateErp(cliente, db);
		}else{
			update(cliente, db);
		}
		
	}
	
	
	/**
	 * Text fields go through ? placeholders, while numeric and flag values are inlined as
	 * literals. Each args.add has to follow the placeholder it fills, because args.toArray() is
	 * bound by position, 16 values in all.
	 */
	private void insert(Cliente cliente, SQLiteDatabase db) throws Exception{
		StringBuilder sql = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		sql.append("insert into cliente(id_empresa, id_erp,"
				 + "				ativo, razao, fantasia, pessoa, consfinal,cgcpf,"
				 + "				suf_cgcpf, inscricao, endereco, num_endereco,"
				 + "				bairro, id_municipio, cep, ddd, telefone, email,"
				 + "				data_cadastro, observacao, id_formapag, indicadorie, id_pauta, md5, st_especifica ,id_pauta, desc_cliente_rede, ctr_vencido, inativo, limite_credito) VALUES(");
		
		// The row is always tied to the company that is current at call time, whatever company the
		// Cliente object came from.
		sql.append(Global.getEmpresa().getId() + ", ");
		// An id_erp of 0 or less is stored as SQL null instead of 0, so records created locally
		// have no id_erp until atualizaIdErp sets one.
		sql.append((cliente.getIdErp() > 0 ? cliente.getIdErp() : "null") + ", ");
		sql.append((cliente.isAtivo() ? 1 : 0) + ", ?, ?, ");
		args.add(cliente.getRazao());
		args.add(cliente.getFantasia());
		sql.append(cliente.getPessoa() + ", ");
		sql.append((cliente.isConsFinal() ? 1 : 0) + ", ?, ?, ?, ?, ?, ?, ");
		args.add(String.valueOf(cliente.getCgcpf()));
		args.add(String.valueOf(cliente.getSufCgcpf()));
		args.add(String.valueOf(cliente.getInscricao()));
		args.add(cliente.getEndereco());
		args.add(String.valueOf(cliente.getNumEndereco()));
		args.add(cliente.getBairro());
		// getMunicipio() must be non-null here, and its id is written as is, with no check that
		// the municipio row exists.
		sql.append(cliente.getMunicipio().getId() + ", ?, ?, ?, ?, ");
		args.add(String.valueOf(cliente.getCep()));
		args.add(String.valueOf(cliente.getDdd()));
		args.add(String.valueOf(cliente.getTelefone()));
		args.add(String.valueOf(cliente.getEmail()));
		// The date is stored as a Julian day number made from the string that Util.formatDateDB
		// returns. The select methods turn it back with date(...) before passing it to
		// Util.deformatDateDB.
		sql.append("julianday(?), ?, ");
		args.add(String.valueOf(Util.formatDateDB(cliente.getDataCadastro())));
		args.add(String.valueOf(cliente.getObservacao()));
		// A missing payment method or pauta becomes an SQL null column instead of 0, which the
		// loaders later read as no linked object.
		if(cliente.getFormaPag() == null){
			sql.append("null, ");
		}else{
			sql.append(cliente.getFormaPag().getId() + ", ");
		}
		sql.append(cliente.getIndicadorIe() + ", ");
		if(cliente.getPauta() == null){
			sql.append("null, ");
		}else{
			sql.append(cliente.getPauta().getId() + ", ");
		}

		sql.append("?, ?, ");
		args.add(String.valueOf(cliente.getMd5()));
		args.add(String.valueOf(cliente.getStEspecifica()));
		// The pauta id is appended a second time here, with the same null rule as above.
		sql.append(cliente.getPauta() != null ? cliente.getPauta().getId() : "null");
		sql.append(", ");
		sql.append(cliente.getDesc_cliente_rede() + ", ");
		sql.append(cliente.getCtr_vencido() + ", ");
		sql.append(cliente.getInativo() + ", ");
		sql.append(cliente.getLimiteCredito() + ");");
		
		Log.d("qwe", sql.toString());
		// Runs the statement as built, with the args bound in order to the ? marks.
		db.execSQL(sql.toString(), args.toArray());
		
	}
	
	/**
	 * Rewrites every mapped column of the row that has this id_erp in the current company, so the
	 * Cliente must be fully filled in. If no row matches, nothing changes and no error is raised.
	 */
	private void updateErp(Cliente cliente, SQLiteDatabase db) throws Exception{
		
		StringBuilder sql = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		
		sql.append("UPDATE cliente SET ");
		sql.append(" ativo = " + (cliente.isAtivo() ? 1 : 0) + ",");
		sql.append(" razao = ?,");
		args.add(cliente.getRazao());
		sql.append(" fantasia = ?,");
		args.add(cliente.getFantasia());
		sql.append(" pessoa = " + cliente.getPessoa() + ",");
		sql.append(" consfinal = " + (cliente.isConsFinal() ? 1 : 0) + ",");
		sql.append(" cgcpf = ?,");
		args.add(String.valueOf(cliente.getCgcpf()));
		sql.append(" suf_cgcpf = ?,");
		args.add(String.valueOf(cliente.getSufCgcpf()));
		sql.append(" inscricao = ?,");
		args.add(String.valueOf(cliente.getInscricao()));
		sql.append(" endereco = ?,");
		args.add(cliente.getEndereco());
		sql.append(" num_endereco = ?,");
		args.add(String.valueOf(cliente.getNumEndereco()));
		sql.append(" bairro = ?,");
		args.add(cliente.getBairro());
		sql.append(" id_municipio = " + cliente.getMunicipio().getId() + ",");
		sql.append(" cep = ?,");
		args.add(String.valueOf(cliente.getCep()));
		sql.append(" ddd = ?,");
		args.add(String.valueOf(cliente.getDdd()));
		sql.append(" telefone = ?,");
		args.add(String.valueOf(cliente.getTelefone()));
		sql.append(" email = ?,");
		args.add(String.valueOf(cliente.getEmail()));
		sql.append(" data_cadastro = julianday(?),");
		args.add(String.valueOf(Util.formatDateDB(cliente.getDataCadastro())));
		sql.append(" observacao = ?,");
		args.add(String.valueOf(cliente.getObservacao()));
		
		if(cliente.getFormaPag() == null){
			sql.append(" id_formapag = null,");
		}else{
			sql.append(" id_formapag = " + cliente.getFormaPag().getId() + ",");
		}

		sql.append(" indicadorie = " + cliente.getIndicadorIe() + ",");
		
		if(cliente.getPauta() == null){
			sql.append(" id_pauta    = null,");
		}else{
			sql.append(" id_pauta    = " + cliente.getPauta().getId() + ",");
		}

		sql.append(" md5 = ?,");
		args.add(String.valueOf(cliente.getMd5()));
		sql.append(" st_especifica = ?,");
		args.add(String.valueOf(cliente.getStEspecifica()));
		sql.append(" desc_cliente_rede = " + cliente.getDesc_cliente_rede() + ",");
		sql.append(" ctr_vencido = " + cliente.getCtr_vencido() + ",");
		sql.append(" inativo = " + cliente.getInativo() + ",");
		sql.append(" limite_credito = " + cliente.getLimiteCredito());
		// The match uses id_erp plus company, because the same id_erp can be stored under several
		// companies.
		sql.append(" WHERE id_erp = " + cliente.getIdErp());
		sql.append("   AND id_empresa =  " + Global.getEmpresa().getId() + ";");
			
		db.execSQL(sql.toString(), args.toArray());
		
	}
	
	/**
	 * Rewrites every mapped column of the row keyed by local id_cliente, with no company filter,
	 * so fields left unset on the object overwrite the stored ones. The SET order differs from
	 * updateErp, which is harmless because only the ? clauses have to stay in step with args.
	 */
	private void update(Cliente cliente, SQLiteDatabase db) throws Exception{
		StringBuilder sql = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		sql.append("UPDATE cliente SET ");

		sql.append(" ativo = " + (cliente.isAtivo() ? 1 : 0) + ",");
		sql.append(" razao = ?,");
		args.add(cliente.getRazao());
		sql.append(" fantasia = ?,");
		args.add(cliente.getFantasia());
		sql.append(" pessoa = " + cliente.getPessoa() + ",");
		sql.append(" consfinal = " + (cliente.isConsFinal() ? 1 : 0) + ",");
		sql.append(" cgcpf = ?,");
		args.add(String.valueOf(cliente.getCgcpf()));
		sql.append(" suf_cgcpf = ?,");
		args.add(String.valueOf(cliente.getSufCgcpf()));
		sql.append(" inscricao = ?,");
		args.add(String.valueOf(cliente.getInscricao()));
		sql.append(" endereco = ?,");
		args.add(cliente.getEndereco());
		sql.append(" num_endereco = ?,");
		args.add(String.valueOf(cliente.getNumEndereco()));
		sql.append(" bairro = ?,");
		args.add(cliente.getBairro());
		sql.append(" id_municipio = " + cliente.getMunicipio().getId() + ",");
		sql.append(" cep = ?,");
		args.add(String.valueOf(cliente.getCep()));
		sql.append(" ddd = ?,");
		args.add(String.valueOf(cliente.getDdd()));
		sql.append(" telefone = ?,");
		args.add(String.valueOf(cliente.getTelefone()));
		sql.append(" email = ?,");
		args.add(String.valueOf(cliente.getEmail()));
		sql.append(" data_cadastro = julianday(?),");
		args.add(String.valueOf(Util.formatDateDB(cliente.getDataCadastro())));
		sql.append(" observacao = ?,");
		args.add(String.valueOf(cliente.getObservacao()));
		
		if(cliente.getFormaPag() == null){
			sql.append(" id_formapag = null,");
		}else{
			sql.append(" id_formapag = " + cliente.getFormaPag().getId() + ",");
		}
		
		if(cliente.getPauta() == null){
			sql.append(" id_pauta = null,");
		}else{
			sql.append(" id_pauta    = " + cliente.getPauta().getId() + ",");
		}

		sql.append(" indicadorie = " + cliente.getIndicadorIe() + ",");
		sql.append(" md5 = ?,");
		args.add(String.valueOf(cliente.getMd5()));
		sql.append(" st_especifica = ?,");
		args.add(String.valueOf(cliente.getStEspecifica()));
		sql.append(" desc_cliente_rede = " + cliente.getDesc_cliente_rede() + ",");
		sql.append(" ctr_vencido = " + cliente.getCtr_vencido() + ",");
		sql.append(" inativo = " + cliente.getInativo() + ",");
		sql.append(" limite_credito = " + cliente.getLimiteCredito());

		// An id of 0 or one with no row matches nothing, and the statement succeeds without
		// changing anything.
		sql.append(" WHERE id_cliente =  " + cliente.getId() + ";");
		
		Log.d("UPDATE CLIENTE", sql.toString());
		
		db.execSQL(sql.toString(), args.toArray());
		
	}
	
	/**
	 * Carrega uma lista de objetos cliente.
	 * @param context Activity de onde este método foi chamado
	 * @param condicao Condição especificada para a clausula where
	 * @param ordem Ordem a ser utilizada para ordenar a lista
	 * @param limite Quantidade máxima de registros (0 para não limitar)
	 * @return Lista de objetos cliente
	 * @throws Exception
	 */
	public List<Cliente> selectAll(Context context, String condicao, String ordem, int limite) throws Exception{
		
		// Each row becomes one Cliente in query order. The condicao and ordem strings are appended
		// as raw SQL, so they have to use the aliases A (cliente), B (municipio), C (formapag) and
		// D (pauta).
		List<Cliente> 			lista			= new ArrayList<Cliente>();
		DatabaseHelper			databaseHelper 	= new DatabaseHelper(context);
		SQLiteDatabase 			db 				= databaseHelper.getReadableDatabase();
		StringBuilder 			sql				= new StringBuilder();
		Municipio				municipio;
		FormaPagamento			formaPag;
		Pauta       			pauta;
		Cursor     				cursor;
		Cliente					cliente;
		
		// Column positions are fixed: 0-23 come from cliente, 24-30 from municipio, 31-38 from
		// formapag, 39-49 from pauta, 50-54 are later cliente columns, and 55 is the latest pedido
		// date for the same client and company. Adding a column anywhere shifts every index used
		// below.
		sql.append("select A.id_cliente, A.id_empresa, A.id_erp, A.ativo, A.razao, A.fantasia, A.pessoa, A.consfinal, A.cgcpf, A.suf_cgcpf, A.inscricao, A.endereco, A.num_endereco, A.bairro, A.id_municipio, A.cep, A.ddd, A.telefone, A.email, date(A.data_cadastro), "
                   + " A.observacao, A.id_formapag, A.indicadorie, A.md5, "
                   + " B.id_municipio, B.id_erp, B.nome, B.uf, B.pais, B.codigo_ibge, B.md5, "
                   + " C.id_formapag, C.id_empresa, C.id_erp, C.codigo, C.descricao, C.ativo, C.parcelas, C.md5 "
                   + " , d.id_pauta, d.id_erp, d.codigo, d.ativo, d.numero, DATE(d.data_cadastro), d.descricao, d.observacao, DATE(d.data_inicio), DATE(d.data_fim), d.exclusiva_cliente, a.st_especifica, a.desc_cliente_rede, a.ctr_vencido, a.inativo, a.limite_credito, "
                   + " (SELECT DATE(MAX(P.data)) FROM pedido P WHERE P.id_cliente = A.id_cliente AND P.id_empresa = A.id_empresa) as ultimo_pedido"
                   + " FROM cliente A"
                   + " LEFT OUTER JOIN municipio B ON(B.id_municipio = A.id_municipio) "
                   + " LEFT OUTER JOIN formapag C ON(C.id_formapag = A.id_formapag)"
                   + " LEFT OUTER JOIN pauta D ON(a.id_pauta = d.id_pauta)");

		// A null condicao or ordem leaves out its clause completely, and the string is not checked
		// or escaped.
		if(condicao != null){
			sql.append(" WHERE " + condicao);
		}
		
		if(ordem != null){
			sql.append(" ORDER BY " + ordem);
		}
		
		// A limite of 0 or less loads every row. For example, 20 adds " LIMIT 20" after any ORDER
		// BY, the order SQLite requires.
		if(limite > 0){
			sql.append(" LIMIT " + limite);
		}

		Log.d("clientedb", sql.toString());
		
		cursor = db.rawQuery(sql.toString(), null);
		
		// Indexes 1 and 32 (the two id_empresa columns) are selected but never read.
		while(cursor.moveToNext()){

			cliente = new Cliente();

			cliente.setId(cursor.getInt(0));
			cliente.setIdErp(cursor.getInt(2));
			cliente.setAtivo(cursor.getInt(3) == 1);
			cliente.setRazao(cursor.getString(4));
			cliente.setFantasia(cursor.getString(5));
			cliente.setPessoa(cursor.getInt(6));
			cliente.setConsFinal(cursor.getInt(7) == 1);
			cliente.setCgcpf(cursor.getString(8));
			cliente.setSufCgcpf(cursor.getString(9));
			cliente.setInscricao(cursor.getString(10));
			cliente.setEndereco(cursor.getString(11));
			cliente.setNumEndereco(cursor.getString(12));
			cliente.setBairro(cursor.getString(13));
			//o indice 14 é o id do municipio, carregado mais abaixo
			cliente.setCep(cursor.getString(15));
			cliente.setDdd(cursor.getString(16));
			cliente.setTelefone(cursor.getString(17));
			cliente.setEmail(cursor.getString(18));
			// Index 19 is already formatted by date() in the query, so the Julian day value stored
			// by insert and update comes back here as a date string.
			cliente.setDataCadastro(Util.deformatDateDB(cursor.getString(19)));
			cliente.setObservacao(cursor.getString(20));
			//o indice 21 é o id da forma de pagamento, carregado mais abaixo
			cliente.setIndicadorIe(cursor.getInt(22));
			cliente.setMd5(cursor.getString(23));
			// These indexes (50-54) come after the pauta block because the extra cliente columns
			// sit at the end of the select list.
			cliente.setStEspecifica(cursor.getString(50));
			cliente.setDesc_cliente_rede(cursor.getInt(51));
			cliente.setCtr_vencido(cursor.getInt(52));
			cliente.setInativo(cursor.getInt(53));
			cliente.setLimiteCredito(cursor.getDouble(54));
			// Index 55 exists only in this query, so selectAll is the only loader that fills
			// ultimoPedido.
			cliente.setUltimoPedido(cursor.getString(55));
			
			municipio = new Municipio();
			municipio.setId(cursor.getInt(24));//id_municipio
			municipio.setIdErp(cursor.getInt(25));//id_erp
			municipio.setNome(cursor.getString(26));//nome
			municipio.setUf(cursor.getString(27));//uf
			municipio.setPais(cursor.getString(28));//pais
			municipio.setCodigoIBGE(cursor.getInt(29));//codigo_ibge
			municipio.setMd5(cursor.getString(30));//md5
			
			cliente.setMunicipio(municipio);

			// A payment method object is attached only when the joined id is positive, so a client
			// with no linked formapag row keeps no payment method object.
			if(cursor.getInt(31) > 0){	
				formaPag = new FormaPagamento();
				formaPag.setId(cursor.getInt(31));//id_formapag
				formaPag.setIdErp(cursor.getInt(33));//id_erp
				formaPag.setCodigo(cursor.getInt(34));//codigo
				formaPag.setDescricao(cursor.getString(35));//descricao
				formaPag.setAtivo(cursor.getInt(36) == 1);//ativo
				formaPag.setParcelas(cursor.getInt(37));//parcelas
				formaPag.setMd5(cursor.getString(38));//md5

				cliente.setFormaPag(formaPag);
			}

			// The same positive-id test on index 39 decides whether a Pauta is attached.
			if(cursor.getInt(39) > 0){
			    pauta = new Pauta();
			    pauta.setId(cursor.getInt(39));//id_pauta
			    pauta.setIdErp(cursor.getInt(40));//id_erp
			    pauta.setCodigo(cursor.getInt(41));//codigo
			    pauta.setAtivo(cursor.getInt(42) == 1);//ativo
			    pauta.setNumero(cursor.getString(43));//numero
			    pauta.setCadastro(Util.deformatDateDB(cursor.getString(44)));//cadastro
			    pauta.setDescricao(cursor.getString(45));//descricao
			    pauta.setObservacao(cursor.getString(46));//observacao
			    pauta.setInicio(Util.deformatDateDB(cursor.getString(47)));//inicio
			    pauta.setFim(Util.deformatDateDB(cursor.getString(48)));//fim
			    pauta.setExclusivaCliente(cursor.getInt(49) == 1);//exclusiva_cliente

			    cliente.setPauta(pauta);
			}

			lista.add(cliente);
		}
		
		// The cursor and the connection are closed before returning, so the returned objects do
		// not depend on them.
		cursor.close();
		db.close();
		databaseHelper.close();
		
		return lista;
	}
	
	/**
	 * Loads one client by local id, using the caller's connection when db is non-null or opening
	 * its own when it is null. It returns null when no row matches.
	 */
	public Cliente select(Context context, int idCliente, SQLiteDatabase db) throws Exception{
		
		Cliente					cliente			= null;
		StringBuilder 			sql				= new StringBuilder();
		Municipio				municipio;
		FormaPagamento			formaPag;
		Pauta 					pauta;
		Cursor     				cursor;
		DatabaseHelper		databaseHelper=null;
		
		// When a connection is passed in, no DatabaseHelper is created here, and databaseHelper
		// stays null.
		if(db == null){
			databaseHelper 	= new DatabaseHelper(context);
			db =  databaseHelper.getReadableDatabase();
		}
		
		sql.append("select A.id_cliente, A.id_empresa, A.id_erp, A.ativo, A.razao, A.fantasia, A.pessoa, A.consfinal, A.cgcpf, A.suf_cgcpf, A.inscricao, A.endereco, A.num_endereco, A.bairro, A.id_municipio, A.cep, A.ddd, A.telefone, A.email, date(A.data_cadastro), "
                   + " A.observacao, A.id_formapag, A.indicadorie, A.md5, "
                   + " B.id_municipio, B.id_erp, B.nome, B.uf, B.pais, B.codigo_ibge, B.md5, "
                   + " C.id_formapag, C.id_empresa, C.id_erp, C.codigo, C.descricao, C.ativo, C.parcelas, C.md5, "
                   + " d.id_pauta, d.id_erp, d.codigo, d.ativo, d.numero, DATE(d.data_cadastro), d.descricao, d.observacao, DATE(d.data_inicio), DATE(d.data_fim), d.exclusiva_cliente, a.st_especifica, a.desc_cliente_rede, a.ctr_vencido, a.inativo, a.limite_credito"
                   + " FROM cliente A"
                   + " LEFT OUTER JOIN municipio B ON(B.id_municipio = A.id_municipio)"
                   + " LEFT OUTER JOIN formapag C ON(C.id_formapag = A.id_formapag)"
                   + " LEFT OUTER JOIN pauta D ON(a.id_pauta = d.id_pauta)");
		
		// The id is inlined as a number, and since the query has no LIMIT, the loop below keeps
		// the last matching row.
		sql.append(" WHERE A.id_cliente = " + idCliente);
		
		cursor = db.rawQuery(sql.toString(), null);
		
		// Each pass replaces cliente, so the row read last is the one returned.
		while(cursor.moveToNext()){
			
			cliente = new Cliente();
			cliente.setId(cursor.getInt(0));
			cliente.setIdErp(cursor.getInt(2));
			cliente.setAtivo(cursor.getInt(3) == 1);
			cliente.setRazao(cursor.getString(4));
			cliente.setFantasia(cursor.getString(5));
			cliente.setPessoa(cursor.getInt(6));
			cliente.setConsFinal(cursor.getInt(7) == 1);
			cliente.setCgcpf(cursor.getString(8));
			cliente.setSufCgcpf(cursor.getString(9));
			cliente.setInscricao(cursor.getString(10));
			cliente.setEndereco(cursor.getString(11));
			cliente.setNumEndereco(cursor.getString(12));
			cliente.setBairro(cursor.getString(13));
			//o indice 14 é o id do municipio, carregado mais abaixo
			cliente.setCep(cursor.getString(15));
			cliente.setDdd(cursor.getString(16));
			cliente.setTelefone(cursor.getString(17));
			cliente.setEmail(cursor.getString(18));
			cliente.setDataCadastro(Util.deformatDateDB(cursor.getString(19)));
			cliente.setObservacao(cursor.getString(20));
			//o indice 21 é o id da forma de pagamento, carregado mais abaixo
			cliente.setIndicadorIe(cursor.getInt(22));
			cliente.setMd5(cursor.getString(23));
			cliente.setStEspecifica(cursor.getString(50));
			cliente.setDesc_cliente_rede(cursor.getInt(51));
			cliente.setCtr_vencido(cursor.getInt(52));
			cliente.setInativo(cursor.getInt(53));
			cliente.setLimiteCredito(cursor.getDouble(54));
			
			municipio = new Municipio();
			municipio.setId(cursor.getInt(24));//id_municipio
			municipio.setIdErp(cursor.getInt(25));//id_erp
			municipio.setNome(cursor.getString(26));//nome
			municipio.setUf(cursor.getString(27));//uf
			municipio.setPais(cursor.getString(28));//pais
			municipio.setCodigoIBGE(cursor.getInt(29));//codigo_ibge
			municipio.setMd5(cursor.getString(30));//md5
			
			cliente.setMunicipio(municipio);
			
			if(cursor.getInt(31) > 0){
				formaPag = new FormaPagamento();
				formaPag.setId(cursor.getInt(31));//id_formapag
				formaPag.setIdErp(cursor.getInt(33));//id_erp
				formaPag.setCodigo(cursor.getInt(34));//codigo
				formaPag.setDescricao(cursor.getString(35));//descricao
				formaPag.setAtivo(cursor.getInt(36) == 1);//ativo
				formaPag.setParcelas(cursor.getInt(37));//parcelas
				formaPag.setMd5(cursor.getString(38));//md5
				
				cliente.setFormaPag(formaPag);
			}

            if(cursor.getInt(39) > 0){
                pauta = new Pauta();
                pauta.setId(cursor.getInt(39));//id_pauta
                pauta.setIdErp(cursor.getInt(40));//id_erp
                pauta.setCodigo(cursor.getInt(41));//codigo
                pauta.setAtivo(cursor.getInt(42) == 1);//ativo
                pauta.setNumero(cursor.getString(43));//numero
                pauta.setCadastro(Util.deformatDateDB(cursor.getString(44)));//cadastro
                pauta.setDescricao(cursor.getString(45));//descricao
                pauta.setObservacao(cursor.getString(46));//observacao
                pauta.setInicio(Util.deformatDateDB(cursor.getString(47)));//inicio
                pauta.setFim(Util.deformatDateDB(cursor.getString(48)));//fim
                pauta.setExclusivaCliente(cursor.getInt(49) == 1);//exclusiva_cliente

                cliente.setPauta(pauta);
            }
		}
		
		cursor.close();

		// db is non-null by this point in both cases, so the connection is closed even when the
		// caller passed it in, and a passed connection can't be used after this returns.
		if(db!=null)
			db.close();
		if(databaseHelper!=null)
			databaseHelper.close();
		
		return cliente;
		
	}
	
	/**
	 * Carrega um objeto cliente.
	 * @param context Activity de onde este método foi chamado
	 * @param condicao Condição particular da clausula where
	 * @return Objeto cliente carregado
	 * @throws Exception
	 */
	public Cliente select(Context context, String condicao) throws Exception{
		
		// Same column layout and mapping as the other loaders, but with no ultimo_pedido column,
		// with a required raw WHERE condition, and always with its own connection.
		DatabaseHelper			databaseHelper 	= new DatabaseHelper(context);
		SQLiteDatabase 			db 				= databaseHelper.getReadableDatabase();
		StringBuilder 			sql				= new StringBuilder();
		Municipio				municipio;
		FormaPagamento			formaPag;
		Pauta 					pauta;
		Cursor     				cursor;
		Cliente					cliente			= null;
		
		sql.append("select A.id_cliente, A.id_empresa, A.id_erp, A.ativo, A.razao, A.fantasia, A.pessoa, A.consfinal, A.cgcpf, A.suf_cgcpf, A.inscricao, A.endereco, A.num_endereco, A.bairro, A.id_municipio, A.cep, A.ddd, A.telefone, A.email, date(A.data_cadastro), "
                   + " A.observacao, A.id_formapag, A.indicadorie, A.md5, "
                   + " B.id_municipio, B.id_erp, B.nome, B.uf, B.pais, B.codigo_ibge, B.md5, "
                   + " C.id_formapag, C.id_empresa, C.id_erp, C.codigo, C.descricao, C.ativo, C.parcelas, C.md5, "
                   + " d.id_pauta, d.id_erp, d.codigo, d.ativo, d.numero, DATE(d.data_cadastro), d.descricao, d.observacao, DATE(d.data_inicio), DATE(d.data_fim), d.exclusiva_cliente, a.st_especifica, a.desc_cliente_rede, a.ctr_vencido, a.inativo, a.limite_credito"
                   + " FROM cliente A"
                   + " LEFT OUTER JOIN municipio B ON(B.id_municipio = A.id_municipio)"
                   + " LEFT OUTER JOIN formapag C ON(C.id_formapag = A.id_formapag)"
                   + " LEFT OUTER JOIN pauta D ON(a.id_pauta = d.id_pauta)");
		
		// condicao is required and appended unchecked, and it must use the A/B/C/D aliases.
		sql.append(" WHERE " + condicao);
		
		cursor = db.rawQuery(sql.toString(), null);
		
		// If several rows match, only the last one read is returned. With no match the result is
		// null.
		while(cursor.moveToNext()){
			
			cliente = new Cliente();
			cliente.setId(cursor.getInt(0));
			cliente.setIdErp(cursor.getInt(2));
			cliente.setAtivo(cursor.getInt(3) == 1);
			cliente.setRazao(cursor.getString(4));
			cliente.setFantasia(cursor.getString(5));
			cliente.setPessoa(cursor.getInt(6));
			cliente.setConsFinal(cursor.getInt(7) == 1);
			cliente.setCgcpf(cursor.getString(8));
			cliente.setSufCgcpf(cursor.getString(9));
			cliente.setInscricao(cursor.getString(10));
			cliente.setEndereco(cursor.getString(11));
			cliente.setNumEndereco(cursor.getString(12));
			cliente.setBairro(cursor.getString(13));
			//o indice 14 é o id do municipio, carregado mais abaixo
			cliente.setCep(cursor.getString(15));
			cliente.setDdd(cursor.getString(16));
			cliente.setTelefone(cursor.getString(17));
			cliente.setEmail(cursor.getString(18));
			cliente.setDataCadastro(Util.deformatDateDB(cursor.getString(19)));			
			cliente.setObservacao(cursor.getString(20));
			//o indice 21 é o id da forma de pagamento, carregado mais abaixo
			cliente.setIndicadorIe(cursor.getInt(22));
			cliente.setMd5(cursor.getString(23));
			cliente.setStEspecifica(cursor.getString(50));
			cliente.setDesc_cliente_rede(cursor.getInt(51));
			cliente.setCtr_vencido(cursor.getInt(52));
			cliente.setInativo(cursor.getInt(53));
			cliente.setLimiteCredito(cursor.getDouble(54));
			
			municipio = new Municipio();
			municipio.setId(cursor.getInt(24));//id_municipio
			municipio.setIdErp(cursor.getInt(25));//id_erp
			municipio.setNome(cursor.getString(26));//nome
			municipio.setUf(cursor.getString(27));//uf
			municipio.setPais(cursor.getString(28));//pais
			municipio.setCodigoIBGE(cursor.getInt(29));//codigo_ibge
			municipio.setMd5(cursor.getString(30));//md5
			
			cliente.setMunicipio(municipio);
			
			if(cursor.getInt(31) > 0){
				formaPag = new FormaPagamento();
				formaPag.setId(cursor.getInt(31));//id_formapag
				formaPag.setIdErp(cursor.getInt(33));//id_erp
				formaPag.setCodigo(cursor.getInt(34));//codigo
				formaPag.setDescricao(cursor.getString(35));//descricao
				formaPag.setAtivo(cursor.getInt(36) == 1);//ativo
				formaPag.setParcelas(cursor.getInt(37));//parcelas
				formaPag.setMd5(cursor.getString(38));//md5
				
				cliente.setFormaPag(formaPag);
			}

            if(cursor.getInt(39) > 0){
                pauta = new Pauta();
                pauta.setId(cursor.getInt(39));//id_pauta
                pauta.setIdErp(cursor.getInt(40));//id_erp
                pauta.setCodigo(cursor.getInt(41));//codigo
                pauta.setAtivo(cursor.getInt(42) == 1);//ativo
                pauta.setNumero(cursor.getString(43));//numero
                pauta.setCadastro(Util.deformatDateDB(cursor.getString(44)));//cadastro
                pauta.setDescricao(cursor.getString(45));//descricao
                pauta.setObservacao(cursor.getString(46));//observacao
                pauta.setInicio(Util.deformatDateDB(cursor.getString(47)));//inicio
                pauta.setFim(Util.deformatDateDB(cursor.getString(48)));//fim
                pauta.setExclusivaCliente(cursor.getInt(49) == 1);//exclusiva_cliente

                cliente.setPauta(pauta);
            }
		}
		
		cursor.close();
		db.close();
		databaseHelper.close();
		
		return cliente;
	}
	
	/**
	 * Identifica quais os clientes cadastrados na base de dados local. Este
	 * método retorna um SparseArray onde a chave é a id ERP do cliente e o valor
	 * é o MD5 gerado a partir dos dados do cliente
	 * @param db Referencia para o banco de dados local
	 * @return Um SparseArray com todos os clientes já cadastrados
	 * @throws Exception
	 */
	public SparseArray<String> selectIdMd5(SQLiteDatabase db) throws Exception{

		// Keyed by id_erp and limited to the current company; if two rows share an id_erp, the one
		// read last wins the key.
		SparseArray<String> 	idMd5 			= new SparseArray<String>();
		Cursor     				cursor;

		// The md5 values are returned as stored, so after the reset in the bulk salvar they are
		// all empty strings.
		cursor = db.rawQuery("select id_erp, md5 from cliente where id_empresa = " + Global.getEmpresa().getId(), null);

		while(cursor.moveToNext()){
			idMd5.put(cursor.getInt(0), cursor.getString(1));
		}

		cursor.close();
		
		return idMd5;
		
	}
	
	/**
	 * Identifica quais os clientes cadastrados na base de dados local. Este
	 * método retorna um SparseIntArray onde a chave é a id ERP do cliente e o valor
	 * é o identificador interno (int) do cliente.
	 * @param db Referencia para o banco de dados local
	 * @return Um SparseIntArray com todos os clientes já cadastrados
	 * @throws Exception
	 */
	public SparseIntArray selectErpId(SQLiteDatabase db) throws Exception{
		
		// Maps id_erp to local id_cliente for the current company, again with the last-read row
		// winning for a repeated id_erp.
		SparseIntArray 	erpId 			= new SparseIntArray();
		Cursor     				cursor;
		
		cursor = db.rawQuery("select id_erp, id_cliente from cliente where id_empresa = " + Global.getEmpresa().getId(), null);

		while(cursor.moveToNext()){
			erpId.put(cursor.getInt(0), cursor.getInt(1));
		}
		
		cursor.close();
		
		return erpId;
		
	}
	
	/**
	 * Finds any stored client with the given cep and returns a partial Cliente with only bairro
	 * and municipio set, for use as address defaults. Returns null when no client has that cep.
	 */
	public Cliente selectCepInfo(Context context, String cep) throws Exception{
		
		DatabaseHelper			databaseHelper 	= new DatabaseHelper(context);
		SQLiteDatabase 			db 				= databaseHelper.getReadableDatabase();
		StringBuilder 			sql				= new StringBuilder();
		Municipio				municipio;
		Cursor     				cursor;
		Cliente					cliente			= null;
		
		sql.append("select A.bairro, B.id_municipio, B.id_erp, B.nome, B.uf, B.pais, B.codigo_ibge, B.md5"
                   + " FROM cliente A"
                   + " LEFT OUTER JOIN municipio B ON(B.id_municipio = A.id_municipio)");
		
		sql.append(" WHERE A.cep = ? LIMIT 1");
		
		// The cep is bound as a parameter instead of being inlined, and LIMIT 1 means the loop
		// runs at most once.
		cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(cep)});
		
		// Because of the LEFT JOIN, a client whose municipio row is missing still yields a Cliente
		// with a Municipio object built from null columns.
		while(cursor.moveToNext()){
			
			cliente = new Cliente();
			cliente.setBairro(cursor.getString(0));
			municipio = new Municipio();
			municipio.setId(cursor.getInt(1));//id_municipio
			municipio.setIdErp(cursor.getInt(2));//id_erp
			municipio.setNome(cursor.getString(3));//nome
			municipio.setUf(cursor.getString(4));//uf
			municipio.setPais(cursor.getString(5));//pais
			municipio.setCodigoIBGE(cursor.getInt(6));//codigo_ibge
			municipio.setMd5(cursor.getString(7));//md5
			cliente.setMunicipio(municipio);
		}
		
		cursor.close();
		db.close();
		databaseHelper.close();
		
		return cliente;
		
	}
	
	/**
	 * Sets id_erp on the row with this local id through the caller's connection, which is not
	 * closed here. This is how a locally created client, stored with a null id_erp, gets linked to
	 * its id_erp.
	 */
	public void atualizaIdErp(SQLiteDatabase db, int idCliente, int idErp) throws Exception{
		String clausulaSet 	= " id_erp = "+idErp;
		String clausulaWhere  	= " WHERE id_cliente = "+idCliente ;
		
		db.execSQL("UPDATE cliente SET" + clausulaSet + clausulaWhere);
		
	}
	
	/**
	 * Deletes the row by local id on its own connection. The pedido count above only feeds a debug
	 * log, and the delete runs whatever that count is.
	 */
	public void delete(Context context, Cliente cliente) throws Exception{
		
		DatabaseHelper			databaseHelper 	= new DatabaseHelper(context);
		SQLiteDatabase 			db 				= databaseHelper.getWritableDatabase();
		
		// COUNT(*) always returns one row, so the log line is written once per call, and the value
		// logged is the cursor's row count, not the count of orders.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM pedido WHERE id_cliente = " + cliente.getId(), null); 
		
		while(cursor.moveToNext()){
			Log.d("qwe", "Já existem pedido vinculados a este cliente ("+cursor.getCount()+")");
		}
		
		cursor.close();
		db.execSQL("DELETE FROM cliente WHERE id_cliente = " + cliente.getId());
		db.close();
		databaseHelper.close();
		
	}
	
	/**
	 * Returns the local id of a client with this cgcpf that has ativo = 0, or null when there is
	 * none. Only the first matching row is used.
	 */
	public Integer verificaClienteCadastrado(Context context, String cgcpf) throws Exception{
		
		DatabaseHelper			databaseHelper 	= new DatabaseHelper(context);
		SQLiteDatabase 			db 				= databaseHelper.getWritableDatabase();
		
		// The cgcpf is bound as a parameter; the ativo = 0 filter also matches every row
		// deactivated by the reset in the bulk salvar.
		Cursor cursor = db.rawQuery(
				"select id_cliente from cliente WHERE cgcpf = ? and ativo = 0", new String[]{String.valueOf(cgcpf)}); 
		
		Integer id = null;
		
		if(cursor.moveToNext()){
			id = cursor.getInt(0);
		}
		
		cursor.close();
		
		db.close();
		databaseHelper.close();
		
		return id;
	}
	//Select verifica a forma de pagamento que o cliente tem cadastro no banco de dados
	public Integer verificaFormaPag(Context context, Integer idCliente) throws Exception {
		DatabaseHelper			databaseHelper 	= new DatabaseHelper(context);
		SQLiteDatabase 			db 				= databaseHelper.getWritableDatabase();
		
		Cursor cursor = db.rawQuery(
				"select id_formapag from cliente WHERE id_cliente = "+ idCliente +" ", null);
		
		// Starts at 0, so a missing client and a client with no payment method both give 0.
		Integer id = 0;
		
		if(cursor.moveToNext()){
			id = cursor.getInt(0);
		}
		
		cursor.close();
		
		db.close();
		databaseHelper.close();
		
		return id;
		
	}
	
	/**
	 * Returns the ctr_vencido value of the given client, or 0 when no row has that id.
	 */
	public Integer ClienteCtrVencido(Context context, Integer idCliente) throws Exception {
		DatabaseHelper			databaseHelper 	= new DatabaseHelper(context);
		SQLiteDatabase 			db 				= databaseHelper.getWritableDatabase();
		
		Cursor cursor = db.rawQuery(
				"select ctr_vencido from cliente WHERE id_cliente = "+ idCliente +" ", null);
		
		Integer ctrVencido = 0;
		
		if(cursor.moveToNext()){
			ctrVencido = cursor.getInt(0);
		}
		
		cursor.close();
		
		db.close();
		databaseHelper.close();
		
		return ctrVencido;
		
	}
	
	/**
	 * Returns the stored credit limit, or 0 when no row has that id. Unlike the other methods it
	 * declares no checked exception.
	 */
	public double ClienteLimite(Context context, int idCliente) {
		double limite=0;
		DatabaseHelper			databaseHelper 	= new DatabaseHelper(context);
		SQLiteDatabase 			db 				= databaseHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery("select limite_credito from cliente WHERE id_cliente = "+idCliente,null);
		
		// Only the first row is read, which is enough because the lookup uses the local id.
		if(c.moveToNext()){
			limite = c.getDouble(0);
		}
		
		c.close();
		databaseHelper.close();
		return limite;
	}
	
	/**
	 * Saves the client through the full update by id_cliente, so every mapped column is rewritten,
	 * not only email, and the object must be fully loaded with a non-null municipio.
	 */
	public void atualizaEmailCliente(Context context, Cliente cliente) throws Exception{
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		//obtem referencia para o banco de dados
		SQLiteDatabase db 				= databaseHelper.getWritableDatabase();
		// Runs without an explicit transaction on this connection, so the statement commits at
		// once.
		update(cliente, db);
		databaseHelper.close();
		db.close();
	}
	
}

/*
 * Holds state shared across the app in static fields: the Empresa of the current session, plus
 * freely writable versao, sistema, pedido and pedItem. setEmpresa and getEmpresa are synchronized.
 * getEmpresa throws WarningException while no Empresa is set, and isSessaoValida tests for one
 * without throwing. loadEmpresa reads the company's representative, its two connection Configs and
 * its FTP config from the local database, attaches them, and only then publishes the Empresa.
 */
package br.com.zenronor.sarandroid;

import android.content.Context;

import br.com.zenronor.sarandroid.database.ConfigDB;
import br.com.zenronor.sarandroid.database.ConfigFtpBD;
import br.com.zenronor.sarandroid.database.RepresentanteDB;
import br.com.zenronor.sarandroid.vo.Config;
import br.com.zenronor.sarandroid.vo.ConfigFTP;
import br.com.zenronor.sarandroid.vo.Empresa;
import br.com.zenronor.sarandroid.vo.ItemPedido;
import br.com.zenronor.sarandroid.vo.Pedido;
import br.com.zenronor.sarandroid.vo.Representante;

public final class Global {

	public final static String SISTEMA_GERENTE = "gerente";
	public final static String SISTEMA_SIG = "sig";
	/**
	 * volatile lets isSessaoValida, which is not synchronized, see the latest Empresa set by
	 * another thread.
	 */
	private static volatile Empresa empresa;
	public static String versao = "SAR";
	public static String sistema;
	public static Pedido pedido;
	public static ItemPedido pedItem;
	
	public static synchronized void setEmpresa(Empresa empresa) {
		Global.empresa = empresa;
	}

	public static boolean isSessaoValida() {
		return Global.empresa != null;
	}

	public static synchronized Empresa getEmpresa() throws WarningException {
		if (Global.empresa == null)
			throw new WarningException("Variável Global.empresa não inicializada.\nPor favor, reinicie seu aplicativo");

		return Global.empresa;
	}
	
	public static void loadEmpresa(Context context, Empresa empresa) throws Exception {
		RepresentanteDB repDB = new RepresentanteDB();
		// If no representative row exists, loading stops with a WarningException before anything
		// is published, so the previous global Empresa stays in place.
		Representante r = repDB.selectSingle(context, "id_empresa = " + empresa.getId());
		if (r == null)
			throw new WarningException(context.getString(R.string.erro_empresa_sem_representante));
		empresa.setRepresentante(r);
		
		// Config conn
		ConfigDB connDB = new ConfigDB();
		// tipo 0 rows hold the external connection and tipo 1 rows hold the internal one.
		Config conn = connDB.select(context, "tipo = 0 AND id_empresa = " + empresa.getId());
		empresa.setConfigExterna(conn);
		conn = connDB.select(context, "tipo = 1 AND id_empresa = " + empresa.getId());
		empresa.setConfigInterna(conn);

		// ConfigFTP
		ConfigFtpBD configFtpDB = new ConfigFtpBD();
		ConfigFTP configFTP = configFtpDB.select(context, empresa.getId());
		// A company without a stored FTP row gets a blank ConfigFTP, so code reading getConfigFTP
		// does not receive null from this path.
		if (configFTP == null) {
			empresa.setConfigFTP(new ConfigFTP());
		}
		else {
			empresa.setConfigFTP(configFTP);
		}

		// The Empresa is published last, once its representative, connections and FTP config are
		// attached.
		Global.setEmpresa(empresa);
	}

}

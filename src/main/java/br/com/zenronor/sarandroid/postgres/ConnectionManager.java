package br.com.zenronor.sarandroid.postgres;

import android.content.Context;

import br.com.zenronor.sarandroid.vo.Config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Abre e fecha as conexões JDBC com o PostgreSQL do ERP.
 */
public class ConnectionManager {

	/**
	 * Opens a connection to the database named by the company's Config. Autocommit is off: the
	 * caller commits (AtualizaDados ends with conn.commit(), PedidoPGSQL.save commits its orders
	 * and RepresentantePGSQL.valida its log row), so nothing is kept if the connection drops
	 * before a commit.
	 */
	public static Connection getConnection(Context context, Config config) throws SQLException, ClassNotFoundException {
		// Registra o driver do PostgreSQL no DriverManager
		Class.forName("org.postgresql.Driver");
		String url = "jdbc:postgresql://" + config.getHost() + ":" + config.getPort() + "/" + config.getDbname();
		Connection conn = DriverManager.getConnection(url, config.getUser(), config.getPassword());
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * Closes the connection, if any, and ignores errors: it is called from interrupt() and from
	 * finally blocks, where the connection may already be closed.
	 */
	public static void closeAll(Connection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the result set, then the statement; either may be null, and errors are ignored.
	 */
	public static void closeAll(Statement stmt, ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

package br.com.zenronor.sarandroid.comunicacao;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The ERP stand-in (stubs/erp) as the tests use it: a fresh schema and the rows each test puts in.
 * Where it lives comes from -Derp.host/-Derp.port/-Derp.db/-Derp.user/-Derp.password or ERP_HOST,
 * ERP_PORT, ERP_DB, ERP_USER, ERP_PASSWORD, with create-db.sh's values by default.
 */
final class ErpDb {
	static final String HOST = prop("erp.host", "ERP_HOST", "127.0.0.1");
	static final String PORT = prop("erp.port", "ERP_PORT", "5432");
	static final String DB = prop("erp.db", "ERP_DB", "sar_erp");
	static final String USER = prop("erp.user", "ERP_USER", "sar");
	static final String PASSWORD = prop("erp.password", "ERP_PASSWORD", "sar");

	private static String prop(String key, String env, String def) {
		String v = System.getProperty(key);
		if (v == null) v = System.getenv(env);
		return v == null ? def : v;
	}

	static Connection connect() throws Exception {
		// Each Robolectric sandbox has its own class loader: register the driver in this one, as
		// ConnectionManager does.
		Class.forName("org.postgresql.Driver");
		return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + DB, USER, PASSWORD);
	}

	/** Drops the ERP schemas and loads stubs/erp/schema.sql again, then runs the given statements. */
	static void reset(String... sql) throws Exception {
		String schema = new String(Files.readAllBytes(Paths.get("stubs/erp/schema.sql")), StandardCharsets.UTF_8);
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.execute("DROP SCHEMA IF EXISTS gestao, gerente, sig CASCADE");
			st.execute(schema);
		}
		exec(sql);
	}

	static void exec(String... sql) throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			for (String s : sql) st.execute(s);
		}
	}

	/** The first column of the first row, as text (null without rows). */
	static String value(String sql) throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}

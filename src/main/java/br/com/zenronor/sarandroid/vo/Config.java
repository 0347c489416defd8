package br.com.zenronor.sarandroid.vo;

/**
 * Database connection settings of a company.
 */
public class Config {

    int id;
    /**
     * Start empty, not null: a company with only one of its two connections is still saved (the
     * config columns are NOT NULL).
     */
    String host = "";
    String port = "";
    String dbname = "";
    String user = "";
    String password = "";
    /**
     * 0 for the external connection, 1 for the internal one.
     */
    int tipo;

    public Config() {

    }

    /**
     * Copies field by field. Throws NullPointerException if c is null.
     */
    public Config(Config c) {
        id = c.id;
        host = c.host;
        port = c.port;
        dbname = c.dbname;
        user = c.user;
        password = c.password;
        tipo = c.tipo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDbname() {
        return dbname;
    }

    public void setDbname(String dbname) {
        this.dbname = dbname;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    /**
     * Used in the error report that Util mails to support. The password is left out.
     */
    @Override
    public String toString() {
        return "Config [tipo=" + tipo + ", host=" + host + ", port=" + port + ", dbname=" + dbname
                + ", user=" + user + "]";
    }
}

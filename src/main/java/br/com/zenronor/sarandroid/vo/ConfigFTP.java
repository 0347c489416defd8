package br.com.zenronor.sarandroid.vo;

/**
 * FTP server that holds the product photos of a company.
 */
public class ConfigFTP {

    int idEmpresa;
    /**
     * Start empty, not null: a company without FTP settings is still saved (the config_ftp columns
     * are NOT NULL).
     */
    String servidorFTP = "";
    String usuarioFTP = "";
    String passwordFTP = "";
    /**
     * 0 when not set.
     */
    int portaFTP;

    public void setIdEmpresa(int idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public String getServidorFTP() {
        return servidorFTP;
    }

    public void setServidorFTP(String servidorFTP) {
        this.servidorFTP = servidorFTP;
    }

    public String getUsuarioFTP() {
        return usuarioFTP;
    }

    public void setUsuarioFTP(String usuarioFTP) {
        this.usuarioFTP = usuarioFTP;
    }

    public String getPasswordFTP() {
        return passwordFTP;
    }

    public void setPasswordFTP(String passwordFTP) {
        this.passwordFTP = passwordFTP;
    }

    public int getPortaFTP() {
        return portaFTP;
    }

    public void setPortaFTP(int portaFTP) {
        this.portaFTP = portaFTP;
    }
}

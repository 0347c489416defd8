/*
 * Carries one company's configuration as private boolean flags and int settings, each exposed
 * through a getter and setter that perform no checks. A new instance starts with every flag false
 * and every int 0, so until the setters run every bloq option reads as off. The class has one
 * other member, a static text label placed beside the diasBloqueioCredito accessors.
 */
package br.com.zenronor.sarandroid.vo;

public class SarConfig {

    private int idSarConfig;
    private int idEmpresa;
    private boolean bloqPrecoPedido;
    private boolean bloqNovoCliente;
    private boolean bloqDescontoPedido;
    private boolean grupoST;
    private boolean prodPauta;
    /**
     * Both ints default to 0 and accept any value, including negatives. What 0 or any other value
     * means is left to the code that reads these getters.
     */
    private int diasBloqueioCredito;
    /**
     * Stored as an int code rather than a flag. This class attaches no meaning to its values.
     */
    private int precoPadrao;
    private boolean precoComIpi;
    private boolean bloqPrecoPromocional;
    private boolean bloqFormapagCliente;
    private boolean bloqLimiteCredito;

    public boolean isBloqPrecoPedido() {
        return bloqPrecoPedido;
    }

    public void setBloqPrecoPedido(boolean bloqPrecoPedido) {
        this.bloqPrecoPedido = bloqPrecoPedido;
    }

    public boolean isBloqNovoCliente() {
        return bloqNovoCliente;
    }

    public void setBloqNovoCliente(boolean bloqNovoCliente) {
        this.bloqNovoCliente = bloqNovoCliente;
    }

    public boolean isBloqDescontoPedido() {
        return bloqDescontoPedido;
    }

    public void setBloqDescontoPedido(boolean bloqDescontoPedido) {
        this.bloqDescontoPedido = bloqDescontoPedido;
    }

    public void setGrupoST(boolean grupoST) {
        this.grupoST = grupoST;
    }

    public boolean isGrupoST() {
        return grupoST;
    }

    public int getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(int idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public int getIdSarConfig() {
        return idSarConfig;
    }

    public void setIdSarConfig(int idSarConfig) {
        this.idSarConfig = idSarConfig;
    }

    public void setProdPauta(boolean prodPauta) {
        this.prodPauta = prodPauta;
    }

    public boolean isProdPauta() {
        return this.prodPauta;
    }

    public void setDiasBloqueioCredito(int diasBloqueioCredito) {
        this.diasBloqueioCredito = diasBloqueioCredito;
    }

    /**
     * Static and final, so it is shared by all instances and fixed when the class loads. It holds
     * user-facing text, not a value of diasBloqueioCredito.
     */
    public static final String DIAS_BLOQ_CREDITO = "Dias Bloqueio Crédito";
    public int getDiasBloqueioCredito() {
        return this.diasBloqueioCredito;
    }

    public void setPrecoPadrao(int precoPadrao) {
        this.precoPadrao = precoPadrao;
    }

    public int getPrecoPadrao() {
        return this.precoPadrao;
    }

    public void setPrecoComIpi(boolean precoComIpi) {
        this.precoComIpi = precoComIpi;
    }

    public boolean isPrecoComIpi() {
        return this.precoComIpi;
    }

    public boolean isBloqPrecoPromocional() {
        return bloqPrecoPromocional;
    }

    public void setBloqPrecoPromocional(boolean bloqPrecoPromocional) {
        this.bloqPrecoPromocional = bloqPrecoPromocional;
    }

    public boolean isBloqFormapagCliente() {
        return bloqFormapagCliente;
    }

    public void setBloqFormapagCliente(boolean bloqFormapagCliente) {
        this.bloqFormapagCliente = bloqFormapagCliente;
    }

    public boolean isBloqLimiteCredito() {
        return bloqLimiteCredito;
    }

    public void setBloqLimiteCredito(boolean bloqLimiteCredito) {
        this.bloqLimiteCredito = bloqLimiteCredito;
    }
}

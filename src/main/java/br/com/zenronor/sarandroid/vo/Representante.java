/*
 * Holds one representative's data as mutable fields with plain getters and setters, and offers a
 * copy constructor that duplicates all sixteen fields into a new instance. No setter validates or
 * converts its argument, so ranges, signs and nulls are whatever callers store.
 */
package br.com.zenronor.sarandroid.vo;

public class Representante {

    /**
     * Fields have package access, so other classes in this package can read and write them
     * directly without going through the setters.
     */
    int id;
    int idErp;
    int codigo;
    /**
     * Unlike the other String fields, which default to null, this one is initialised to a non-null
     * value, so getNome on a fresh instance does not return null unless setNome(null) is called.
     */
    String nome = "";
    String password;
    double taxaComissao;
    String formaPagComissao;
    int codSupervisor;
    double taxaComissaoSupervisor;
    String formaPagSupervisor;
    double descontoMaximo;
    double valorPedMinimo;
    boolean permiteFlex;
    double saldoFlex;
    double descRateioComissao;
    int origemComissao;

    /**
     * Leaves every numeric field at 0, permiteFlex false, and password, formaPagComissao and
     * formaPagSupervisor null.
     */
    public Representante() {

    }

    /**
     * Copies field by field, so a field added to the class must also get an assignment here or
     * copies will silently drop it. Passing null throws NullPointerException on the first read of
     * r. The String fields end up shared with r, which is harmless because String is immutable.
     * Later changes to either object do not affect the other.
     */
    public Representante(Representante r) {
        id = r.id;
        idErp = r.idErp;
        codigo = r.codigo;
        nome = r.nome;
        password = r.password;
        taxaComissao = r.taxaComissao;
        formaPagComissao = r.formaPagComissao;
        codSupervisor = r.codSupervisor;
        taxaComissaoSupervisor = r.taxaComissaoSupervisor;
        formaPagSupervisor = r.formaPagSupervisor;
        descontoMaximo = r.descontoMaximo;
        valorPedMinimo = r.valorPedMinimo;
        permiteFlex = r.permiteFlex;
        saldoFlex = r.saldoFlex;
        descRateioComissao = r.descRateioComissao;
        origemComissao = r.origemComissao;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdErp() {
        return idErp;
    }

    public void setIdErp(int idErp) {
        this.idErp = idErp;
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public double getTaxaComissao() {
        return taxaComissao;
    }

    public void setTaxaComissao(double taxaComissao) {
        this.taxaComissao = taxaComissao;
    }

    public String getFormaPagComissao() {
        return formaPagComissao;
    }

    public void setFormaPagComissao(String formaPagComissao) {
        this.formaPagComissao = formaPagComissao;
    }

    public int getCodSupervisor() {
        return codSupervisor;
    }

    public void setCodSupervisor(int codSupervisor) {
        this.codSupervisor = codSupervisor;
    }

    public double getTaxaComissaoSupervisor() {
        return taxaComissaoSupervisor;
    }

    public void setTaxaComissaoSupervisor(double taxaComissaoSupervisor) {
        this.taxaComissaoSupervisor = taxaComissaoSupervisor;
    }

    public String getFormaPagSupervisor() {
        return formaPagSupervisor;
    }

    public void setFormaPagSupervisor(String formaPagSupervisor) {
        this.formaPagSupervisor = formaPagSupervisor;
    }

    public double getDescontoMaximo() {
        return descontoMaximo;
    }

    public void setDescontoMaximo(double descontoMaximo) {
        this.descontoMaximo = descontoMaximo;
    }

    public double getValorPedMinimo() {
        return valorPedMinimo;
    }

    public void setValorPedMinimo(double valorPedMinimo) {
        this.valorPedMinimo = valorPedMinimo;
    }

    public boolean isPermiteFlex() {
        return permiteFlex;
    }

    public void setPermiteFlex(boolean permiteFlex) {
        this.permiteFlex = permiteFlex;
    }

    public double getSaldoFlex() {
        return saldoFlex;
    }

    public void setSaldoFlex(double saldoFlex) {
        this.saldoFlex = saldoFlex;
    }

    public void setDescRateioComissao(double descRateioComissao) {
        this.descRateioComissao = descRateioComissao;
    }

    public double getDescRateioComissao() {
        return descRateioComissao;
    }

    public void setOrigemComissao(int origemComissao) {
        this.origemComissao = origemComissao;
    }

    public int getOrigemComissao() {
        return origemComissao;
    }
}

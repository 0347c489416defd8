/*
 * Holds one client as the local database and the ERP exchange it: id is the local key and idErp
 * the ERP key. The municipio, formaPag and pauta references carry local or ERP ids depending on
 * which code filled them. All state sits in package-private fields behind unchecked getters and
 * setters. ERP flags appear both as booleans (ativo, consFinal) and as ints (inativo, ctr_vencido,
 * desc_cliente_rede).
 */
package br.com.zenronor.sarandroid.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * Client record. Serializable so it can travel in Intent extras ("CLIENTE", "RETURN").
 */
public class Cliente implements Serializable {

    /**
     * Fixed at 1, so instances still deserialize after fields are added; a field missing from the
     * stream then gets its default value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Local row key; ClientePGSQL.selectAll sets it to 0 for clients read from the ERP.
     */
    int id;
    /**
     * Key in the ERP table; ClientePGSQL.save fills it from the value returned by its INSERT.
     */
    int idErp;
    /**
     * Sent to the ERP as 1 or 0, and read back as true only when the column equals 1.
     */
    boolean ativo;
    String razao;
    String fantasia;
    /**
     * 1 for a company (CNPJ), 2 for a person (CPF).
     */
    int pessoa;
    boolean consFinal;
    /**
     * ERP loads coalesce it to an empty string, but a client built on the device keeps null until
     * it is set.
     */
    String cgcpf;
    String sufCgcpf;
    String inscricao;
    String endereco;
    String numEndereco;
    String bairro;
    /**
     * On ERP loads only its id is set, holding the ERP municipio id; save instead reads getIdErp,
     * which the local select fills.
     */
    Municipio municipio;
    String cep;
    String ddd;
    String telefone;
    String email;
    Date dataCadastro;
    String observacao;
    /**
     * Null when the ERP payment form has no local match; otherwise only its local id is set.
     */
    FormaPagamento formaPag;
    int indicadorIe;
    /**
     * Same rule as formaPag: null without a local match, otherwise only the local id is set.
     */
    Pauta pauta;
    /**
     * md5 of the whole ERP row as text, computed by the query, so it changes whenever any column's
     * text changes.
     */
    String md5;
    String stEspecifica;
    int desc_cliente_rede;
    /**
     * 1 when the client has an open receivable ('A') past its due date, otherwise 0, as the ERP
     * query computes it.
     */
    int ctr_vencido;
    int inativo;
    /**
     * A NULL limit in the ERP arrives as 0.0, since JDBC getDouble returns 0 for SQL NULL.
     */
    double limiteCredito;
    /**
     * Date of the latest local order as "yyyy-MM-dd", or null. Only ClienteDB.selectAll
     * fills it.
     */
    String ultimoPedido;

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

    public boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }

    public String getRazao() {
        return razao;
    }

    public void setRazao(String razao) {
        this.razao = razao;
    }

    public String getFantasia() {
        return fantasia;
    }

    public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
    }

    public int getPessoa() {
        return pessoa;
    }

    public void setPessoa(int pessoa) {
        this.pessoa = pessoa;
    }

    public boolean isConsFinal() {
        return consFinal;
    }

    public void setConsFinal(boolean consFinal) {
        this.consFinal = consFinal;
    }

    public String getCgcpf() {
        return cgcpf;
    }

    public void setCgcpf(String cgcpf) {
        this.cgcpf = cgcpf;
    }

    public String getSufCgcpf() {
        return sufCgcpf;
    }

    public void setSufCgcpf(String sufCgcpf) {
        this.sufCgcpf = sufCgcpf;
    }

    public String getInscricao() {
        return inscricao;
    }

    public void setInscricao(String inscricao) {
        this.inscricao = inscricao;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getNumEndereco() {
        return numEndereco;
    }

    public void setNumEndereco(String numEndereco) {
        this.numEndereco = numEndereco;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public Municipio getMunicipio() {
        return municipio;
    }

    public void setMunicipio(Municipio municipio) {
        this.municipio = municipio;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getDdd() {
        return ddd;
    }

    public void setDdd(String ddd) {
        this.ddd = ddd;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getDataCadastro() {
        return dataCadastro;
    }

    public void setDataCadastro(Date dataCadastro) {
        this.dataCadastro = dataCadastro;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public FormaPagamento getFormaPag() {
        return formaPag;
    }

    public void setFormaPag(FormaPagamento formaPag) {
        this.formaPag = formaPag;
    }

    public int getIndicadorIe() {
        return indicadorIe;
    }

    public void setIndicadorIe(int indicadorIe) {
        this.indicadorIe = indicadorIe;
    }

    public Pauta getPauta() {
        return pauta;
    }

    public void setPauta(Pauta pauta) {
        this.pauta = pauta;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getStEspecifica() {
        return stEspecifica;
    }

    public void setStEspecifica(String stEspecifica) {
        this.stEspecifica = stEspecifica;
    }

    public int getDesc_cliente_rede() {
        return desc_cliente_rede;
    }

    public void setDesc_cliente_rede(int desc_cliente_rede) {
        this.desc_cliente_rede = desc_cliente_rede;
    }

    public int getCtr_vencido() {
        return ctr_vencido;
    }

    public void setCtr_vencido(int ctr_vencido) {
        this.ctr_vencido = ctr_vencido;
    }

    public int getInativo() {
        return inativo;
    }

    public void setInativo(int inativo) {
        this.inativo = inativo;
    }

    public double getLimiteCredito() {
        return limiteCredito;
    }

    public void setLimiteCredito(double limiteCredito) {
        this.limiteCredito = limiteCredito;
    }

    public String getUltimoPedido() {
        return ultimoPedido;
    }

    public void setUltimoPedido(String ultimoPedido) {
        this.ultimoPedido = ultimoPedido;
    }
}

/*
 * Plain record of one receivable title of a client: every field is written and read only through
 * its own setter and getter, with no checks, defaults or derived values. The local id and
 * idPedidoConsulta have setters but no getters, so outside this package they can be written but
 * not read.
 */
package br.com.zenronor.sarandroid.vo;

import java.util.Date;

/**
 * Account receivable (CTR) of a client.
 */
public class ContaReceber {

    int id;
    /**
     * Id from the ERP, held apart from the local id set by setId.
     */
    int idErp;
    String prefixo;
    String numero;
    String documento;
    /**
     * Null when the debtor is not in the local client base.
     */
    Cliente cliente;
    int idPedidoConsulta;
    /**
     * The Date objects are stored and returned as the same references, so a caller that mutates
     * one changes this record too.
     */
    Date emissao;
    Date vencimento;
    double valor;
    double despesaCartorio;
    /**
     * Set on its own: nothing here keeps saldo in line with valor, despesaCartorio or any
     * Recebimento.
     */
    double saldo;
    /**
     * Stored as given; this class neither computes nor checks it.
     */
    String md5;

    public void setId(int id) {
        this.id = id;
    }

    public int getIdErp() {
        return idErp;
    }

    public void setIdErp(int idErp) {
        this.idErp = idErp;
    }

    public String getPrefixo() {
        return prefixo;
    }

    public void setPrefixo(String prefixo) {
        this.prefixo = prefixo;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public void setIdPedidoConsulta(int idPedidoConsulta) {
        this.idPedidoConsulta = idPedidoConsulta;
    }

    public Date getEmissao() {
        return emissao;
    }

    public void setEmissao(Date emissao) {
        this.emissao = emissao;
    }

    public Date getVencimento() {
        return vencimento;
    }

    public void setVencimento(Date vencimento) {
        this.vencimento = vencimento;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }

    public double getDespesaCartorio() {
        return despesaCartorio;
    }

    public void setDespesaCartorio(double despesaCartorio) {
        this.despesaCartorio = despesaCartorio;
    }

    public double getSaldo() {
        return saldo;
    }

    public void setSaldo(double saldo) {
        this.saldo = saldo;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}

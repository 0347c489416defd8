package br.com.zenronor.sarandroid.uimodels.vo;

import java.util.Date;

/**
 * One account receivable as shown in a list; the Java counterpart of cliente.CTRItem.
 */
public class CTRList {

    int idCtr;
    String numero;
    Date emissao;
    Date vencimento;
    double valor;
    double recebido;
    /**
     * Starts as an empty string: only some queries fill it, and CTRViewModel hands it to
     * CTRItem, whose nomeCliente is not nullable.
     */
    String nomeCliente = "";

    public int getIdCtr() {
        return idCtr;
    }

    public void setIdCtr(int idCtr) {
        this.idCtr = idCtr;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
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

    public double getRecebido() {
        return recebido;
    }

    public void setRecebido(double recebido) {
        this.recebido = recebido;
    }

    public String getNomeCliente() {
        return nomeCliente;
    }

    public void setNomeCliente(String nomeCliente) {
        this.nomeCliente = nomeCliente;
    }

    /**
     * valor minus recebido.
     */
    public double getSaldo() {
        return valor - recebido;
    }
}

/*
 * Payment form record that can be serialized together with a Cliente; fields are set and read one
 * by one through setters and getters, with no checks or derived values. The two constructors
 * differ only in whether the local id is filled.
 */
package br.com.zenronor.sarandroid.vo;

import java.io.Serializable;

/**
 * Payment form. Serializable because Cliente, which holds one, is.
 */
public class FormaPagamento implements Serializable {

    /**
     * Kept at 1 so serialized forms stay readable while the fields stay compatible; changing it
     * makes earlier serialized data fail to load.
     */
    private static final long serialVersionUID = 1L;

    int id;
    int idErp;
    int codigo;
    String descricao;
    /**
     * Defaults to false, so a form built with either constructor counts as inactive until
     * setAtivo(true).
     */
    boolean ativo;
    /**
     * Stored without checks; 0 is accepted.
     */
    int parcelas;
    String md5;
    /**
     * Discount in percent.
     */
    double descontoPerc;
    double vlPedMin;
    boolean liberaCredito;
    /**
     * Surcharge in percent.
     */
    double txAcrescimo;

    /**
     * Leaves every field at its Java default: 0 for numbers, false for ativo and liberaCredito,
     * null for descricao and md5.
     */
    public FormaPagamento() {

    }

    /**
     * @param id the local id (id_formapag), not the ERP id
     */
    public FormaPagamento(int id) {
        this.id = id;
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

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }

    public int getParcelas() {
        return parcelas;
    }

    public void setParcelas(int parcelas) {
        this.parcelas = parcelas;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public double getDescontoPerc() {
        return descontoPerc;
    }

    public void setDescontoPerc(double descontoPerc) {
        this.descontoPerc = descontoPerc;
    }

    public double getVlPedMin() {
        return vlPedMin;
    }

    public void setVlPedMin(double vlPedMin) {
        this.vlPedMin = vlPedMin;
    }

    public boolean isLiberaCredito() {
        return liberaCredito;
    }

    public void setLiberaCredito(boolean liberaCredito) {
        this.liberaCredito = liberaCredito;
    }

    public double getTxAcrescimo() {
        return txAcrescimo;
    }

    public void setTxAcrescimo(double txAcrescimo) {
        this.txAcrescimo = txAcrescimo;
    }
}

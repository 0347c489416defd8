/*
 * Carries one history row (product, quantity, unit price, date and unit) as plain fields. Nothing
 * is computed here, so a line total is left to the caller: qtdade 3 at valor 2.50 gives 7.50.
 */
package br.com.zenronor.sarandroid.uimodels.vo;

import java.util.Date;

/**
 * One product in a client's purchase history.
 */
public class HistoList {

    /**
     * The product's ERP id.
     */
    int idProd;
    String descricao;
    double qtdade;
    /**
     * Unit price.
     */
    double valor;
    /**
     * No default: stays null until set.
     */
    Date data;
    String unidade;

    public int getIdProd() {
        return idProd;
    }

    public void setIdProd(int idProd) {
        this.idProd = idProd;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public double getQtdade() {
        return qtdade;
    }

    public void setQtdade(double qtdade) {
        this.qtdade = qtdade;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }
}

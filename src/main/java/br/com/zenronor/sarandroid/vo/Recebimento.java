/*
 * Record of one payment: a date and three amounts, each set and read on its own. The class does
 * not combine valor, desconto and juros, and the local id can be written but not read from outside
 * the package.
 */
package br.com.zenronor.sarandroid.vo;

import java.util.Date;

/**
 * A payment received against an account receivable.
 */
public class Recebimento {

    int id;
    Date data;
    double valor;
    double desconto;
    double juros;

    public void setId(int id) {
        this.id = id;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }

    public double getDesconto() {
        return desconto;
    }

    public void setDesconto(double desconto) {
        this.desconto = desconto;
    }

    public double getJuros() {
        return juros;
    }

    public void setJuros(double juros) {
        this.juros = juros;
    }
}

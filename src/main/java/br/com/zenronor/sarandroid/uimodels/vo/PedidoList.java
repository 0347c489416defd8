/*
 * Flattens an order into the fields a list row shows, with getters and setters only. status and
 * tipo are raw integers, and their meaning lies with the code that fills and reads them.
 */
package br.com.zenronor.sarandroid.uimodels.vo;

import java.util.Date;

/**
 * One order as shown in a list.
 */
public class PedidoList {

    int id;
    int numero;
    Date data;
    String razao;
    /**
     * Held as a double, so a sum over many rows can show rounding error in the last cents.
     */
    double total;
    int status;
    int tipo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public String getRazao() {
        return razao;
    }

    public void setRazao(String razao) {
        this.razao = razao;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }
}

/*
 * Pairs a text label with a summed sales value through plain getters and setters; nothing is
 * checked, so unset fields stay null and 0.0.
 */
package br.com.zenronor.sarandroid.consulta.vendas;

/**
 * Sales total of one order status.
 */
public class TotalVendas {

    String descricao;
    double valor;

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }
}

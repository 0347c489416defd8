/*
 * One product price inside a pauta, serialized together with its Pauta: three price values, a
 * promotional flag and vlPautaIcmsST, each set and read as stored with no checks. There is no
 * equals override, so two instances are equal only when they are the same object.
 */
package br.com.zenronor.sarandroid.vo;

import java.io.Serializable;

/**
 * Price of one product in a pauta.
 */
public class PautaProduto implements Serializable {

    private static final long serialVersionUID = 1L;

    int id;
    /**
     * Refers to the product by its ERP id, matching Produto.idErp, not the local id that
     * Produto.equals compares.
     */
    int idProdutoErp;
    double valor1;
    double valor2;
    double valor3;
    String md5;
    double vlPautaIcmsST;
    boolean precoPromocional;

    public void setId(int id) {
        this.id = id;
    }

    public int getIdProdutoErp() {
        return idProdutoErp;
    }

    public void setIdProdutoErp(int idProdutoErp) {
        this.idProdutoErp = idProdutoErp;
    }

    public double getValor1() {
        return valor1;
    }

    public void setValor1(double valor1) {
        this.valor1 = valor1;
    }

    public double getValor2() {
        return valor2;
    }

    public void setValor2(double valor2) {
        this.valor2 = valor2;
    }

    public double getValor3() {
        return valor3;
    }

    public void setValor3(double valor3) {
        this.valor3 = valor3;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public double getVlPautaIcmsST() {
        return vlPautaIcmsST;
    }

    public void setVlPautaIcmsST(double vlPautaIcmsST) {
        this.vlPautaIcmsST = vlPautaIcmsST;
    }

    public boolean isPrecoPromocional() {
        return precoPromocional;
    }

    public void setPrecoPromocional(boolean precoPromocional) {
        this.precoPromocional = precoPromocional;
    }
}

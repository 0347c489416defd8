/*
 * Set of integer measures for one product and order item, with plain getters and setters and no
 * checks, units or derived sizes. Unlike Produto it is not Serializable and has no equals or
 * hashCode, so it cannot go into an Intent as a Serializable and two instances are equal only when
 * they are the same object.
 */
package br.com.zenronor.sarandroid.vo;

/**
 * Measures of a product, sent along with an order item.
 */
public class ProdutoMedidas {

    /**
     * Stored as whole numbers, so fractional sizes cannot be held; 0 is both the default and a
     * valid value, so an unset measure cannot be told apart from zero.
     */
    int largura;
    int altura;
    int idAcabamento;
    int idVidro;
    int idVista;
    int l1;
    int l2;
    int l3;
    int l4;
    int h1;
    int h2;
    int h3;
    int h4;

    public int getLargura() {
        return largura;
    }

    public void setLargura(int largura) {
        this.largura = largura;
    }

    public int getAltura() {
        return altura;
    }

    public void setAltura(int altura) {
        this.altura = altura;
    }

    public int getIdAcabamento() {
        return idAcabamento;
    }

    public void setIdAcabamento(int idAcabamento) {
        this.idAcabamento = idAcabamento;
    }

    public int getIdVidro() {
        return idVidro;
    }

    public void setIdVidro(int idVidro) {
        this.idVidro = idVidro;
    }

    public int getIdVista() {
        return idVista;
    }

    public void setIdVista(int idVista) {
        this.idVista = idVista;
    }

    public int getL1() {
        return l1;
    }

    public void setL1(int l1) {
        this.l1 = l1;
    }

    public int getL2() {
        return l2;
    }

    public void setL2(int l2) {
        this.l2 = l2;
    }

    public int getL3() {
        return l3;
    }

    public void setL3(int l3) {
        this.l3 = l3;
    }

    public int getL4() {
        return l4;
    }

    public void setL4(int l4) {
        this.l4 = l4;
    }

    public int getH1() {
        return h1;
    }

    public void setH1(int h1) {
        this.h1 = h1;
    }

    public int getH2() {
        return h2;
    }

    public void setH2(int h2) {
        this.h2 = h2;
    }

    public int getH3() {
        return h3;
    }

    public void setH3(int h3) {
        this.h3 = h3;
    }

    public int getH4() {
        return h4;
    }

    public void setH4(int h4) {
        this.h4 = h4;
    }
}

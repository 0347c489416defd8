/*
 * Holder for one promotional discount rule: validity dates, the product, client, grupoRede or
 * idSubgrupo it targets, the rate and the minimums, each kept through a plain setter and getter.
 * No method here tests whether a rule applies; matching against orders, including the 0 wildcard,
 * is done by the code that reads these values. As in ContaReceber, the local id can be set but not
 * read from outside the package.
 */
package br.com.zenronor.sarandroid.vo;

import java.util.Date;

/**
 * Promotional discount rule. An idProduto or idCliente of 0 matches any product or client.
 */
public class DescPromo {

    int id;
    int idErp;
    int codigo;
    String descricao;
    /**
     * First day of validity.
     */
    Date dt1;
    /**
     * Last day of validity.
     */
    Date dt2;
    /**
     * An int field defaults to 0, so a rule built without setIdProduto already matches any product
     * under the class rule; the same holds for idCliente.
     */
    int idProduto;
    int idCliente;
    String grupoRede;
    /**
     * Stored as is; unlike idProduto and idCliente, 0 is given no meaning in this class.
     */
    int idSubgrupo;
    double txDesconto;
    /**
     * 1 when the rule also applies to products that already have a promotional price.
     */
    int aplicDescPromocao;
    /**
     * Both minimums default to 0.0 when never set, and nothing here rejects negative values.
     */
    double vlMinPedido;
    double qtdMinima;
    Date dtAtual;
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

    /**
     * Returns the stored Date itself, not a copy, so changing it moves the rule's start for
     * everyone holding this object.
     */
    public Date getDt1() {
        return dt1;
    }

    public void setDt1(Date dt1) {
        this.dt1 = dt1;
    }

    public Date getDt2() {
        return dt2;
    }

    public void setDt2(Date dt2) {
        this.dt2 = dt2;
    }

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public int getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    public String getGrupoRede() {
        return grupoRede;
    }

    public void setGrupoRede(String grupoRede) {
        this.grupoRede = grupoRede;
    }

    public int getIdSubgrupo() {
        return idSubgrupo;
    }

    public void setIdSubgrupo(int idSubgrupo) {
        this.idSubgrupo = idSubgrupo;
    }

    public double getTxDesconto() {
        return txDesconto;
    }

    public void setTxDesconto(double txDesconto) {
        this.txDesconto = txDesconto;
    }

    public int getAplicDescPromocao() {
        return aplicDescPromocao;
    }

    public void setAplicDescPromocao(int aplicDescPromocao) {
        this.aplicDescPromocao = aplicDescPromocao;
    }

    public double getVlMinPedido() {
        return vlMinPedido;
    }

    public void setVlMinPedido(double vlMinPedido) {
        this.vlMinPedido = vlMinPedido;
    }

    public double getQtdMinima() {
        return qtdMinima;
    }

    public void setQtdMinima(double qtdMinima) {
        this.qtdMinima = qtdMinima;
    }

    public Date getDtAtual() {
        return dtAtual;
    }

    public void setDtAtual(Date dtAtual) {
        this.dtAtual = dtAtual;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}

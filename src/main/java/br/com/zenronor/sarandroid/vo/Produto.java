/*
 * Product record used in lists, order items and Intent extras. Apart from plain getters and
 * setters with no checks, its only behavior is identity: equals and hashCode look at the local id
 * alone, so every other field, including prices, stock and idErp, is ignored when products are
 * compared or used as hash keys. valor1 to valor3 are stored as given; choosing one, or applying
 * descMax, txDescLote or aliqIpi, happens outside this class.
 */
package br.com.zenronor.sarandroid.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * Product. Serializable so it can travel in Intent extras ("PRODUTO"). Two products are equal
 * when their local id is equal; ItemPedido relies on this for its own equals.
 */
public class Produto implements Serializable {

    /**
     * Kept at 1 so a Produto passed through an Intent is read back as the same class; changing it
     * breaks reading older serialized copies.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Local id and the sole basis of equals and hashCode; changing it with setId while the product
     * is in a HashSet or is a HashMap key leaves it filed under its old hash, so it can no longer
     * be found there.
     */
    int id;
    /**
     * ERP id, which PautaProduto.idProdutoErp and idProdVinc refer to; it takes no part in
     * equality.
     */
    int idErp;
    String codigo;
    String referencia;
    String nome;
    String descrDet;
    boolean ativo;
    String codBarra;
    String unidade;
    String tipo;
    /**
     * Three price values stored independently; nothing here keeps them in any order.
     */
    double valor1;
    double valor2;
    double valor3;
    Date dtAtual;
    double descMax;
    double qtdEstoque;
    String md5;
    String grupoST;
    double peso;
    String marca;
    String classe;
    double txComissao;
    double aliqIpi;
    int codSt;
    double qtdVolume;
    /**
     * Stored without checks; 0 is accepted, and permiteVendaDifLote is not tied to it here.
     */
    double qtdLoteMultiploVenda;
    boolean permiteVendaDifLote;
    /**
     * Plain flag; it is not cross-checked against any PautaProduto.precoPromocional value here.
     */
    boolean precoPromocional;
    boolean descIpiBc;
    double txDescLote;
    /**
     * ERP id of the linked product, 0 when there is none.
     */
    int idProdVinc;
    double volM3;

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

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getDescrDet() {
        return descrDet;
    }

    public void setDescrDet(String descrDet) {
        this.descrDet = descrDet;
    }

    public boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }

    public String getCodBarra() {
        return codBarra;
    }

    public void setCodBarra(String codBarra) {
        this.codBarra = codBarra;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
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

    public Date getDtAtual() {
        return dtAtual;
    }

    public void setDtAtual(Date dtAtual) {
        this.dtAtual = dtAtual;
    }

    public double getDescMax() {
        return descMax;
    }

    public void setDescMax(double descMax) {
        this.descMax = descMax;
    }

    public double getQtdEstoque() {
        return qtdEstoque;
    }

    public void setQtdEstoque(double qtdEstoque) {
        this.qtdEstoque = qtdEstoque;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getGrupoST() {
        return grupoST;
    }

    public void setGrupoST(String grupoST) {
        this.grupoST = grupoST;
    }

    public double getPeso() {
        return peso;
    }

    public void setPeso(double peso) {
        this.peso = peso;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getClasse() {
        return classe;
    }

    public void setClasse(String classe) {
        this.classe = classe;
    }

    public double getTxComissao() {
        return txComissao;
    }

    public void setTxComissao(double txComissao) {
        this.txComissao = txComissao;
    }

    public double getAliqIpi() {
        return aliqIpi;
    }

    public void setAliqIpi(double aliqIpi) {
        this.aliqIpi = aliqIpi;
    }

    public int getCodSt() {
        return codSt;
    }

    public void setCodSt(int codSt) {
        this.codSt = codSt;
    }

    public double getQtdVolume() {
        return qtdVolume;
    }

    public void setQtdVolume(double qtdVolume) {
        this.qtdVolume = qtdVolume;
    }

    public double getQtdLoteMultiploVenda() {
        return qtdLoteMultiploVenda;
    }

    public void setQtdLoteMultiploVenda(double qtdLoteMultiploVenda) {
        this.qtdLoteMultiploVenda = qtdLoteMultiploVenda;
    }

    public boolean isPermiteVendaDifLote() {
        return permiteVendaDifLote;
    }

    public void setPermiteVendaDifLote(boolean permiteVendaDifLote) {
        this.permiteVendaDifLote = permiteVendaDifLote;
    }

    public boolean isPrecoPromocional() {
        return precoPromocional;
    }

    public void setPrecoPromocional(boolean precoPromocional) {
        this.precoPromocional = precoPromocional;
    }

    public boolean isDescIpiBc() {
        return descIpiBc;
    }

    public void setDescIpiBc(boolean descIpiBc) {
        this.descIpiBc = descIpiBc;
    }

    public double getTxDescLote() {
        return txDescLote;
    }

    public void setTxDescLote(double txDescLote) {
        this.txDescLote = txDescLote;
    }

    public int getIdProdVinc() {
        return idProdVinc;
    }

    public void setIdProdVinc(int idProdVinc) {
        this.idProdVinc = idProdVinc;
    }

    public double getVolM3() {
        return volM3;
    }

    public void setVolM3(double volM3) {
        this.volM3 = volM3;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For id 7 the hash is 31 * 1 + 7 = 38; two unsaved products, both with id 0, share hash
        // 31.
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match, so a subclass instance never equals a plain Produto.
        if (getClass() != obj.getClass()) return false;
        Produto other = (Produto) obj;
        // Only the local id decides: an edited copy of a product, with new prices or name, still
        // equals the original, and two products never given an id are equal to each other.
        return id == other.id;
    }
}

/*
 * Price list record, read locally or received from the server with its product prices in list.
 * Fields have plain setters and getters; only equals and hashCode add behavior, and both look at
 * idErp alone, so the same list read twice, or once locally and once from the server, counts as
 * one element in a HashSet or one key in a HashMap. The tiered fields are stored as given, with no
 * checks.
 */
package br.com.zenronor.sarandroid.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Price list. Two pautas are equal when their idErp is equal; the local id and every other field
 * are ignored.
 */
public class Pauta implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Local id; it plays no part in equality, so two Pautas with different local ids but the same
     * idErp are equal.
     */
    int id;
    int idErp;
    int codigo;
    boolean ativo;
    String numero;
    Date cadastro;
    String descricao;
    String observacao;
    Date inicio;
    Date fim;
    boolean exclusivaCliente;
    /**
     * vlPedido1 to vlPedido5 and txDesconto1 to txDesconto5 are ten separate values; nothing here
     * sorts them, checks their order or links one field to another.
     */
    double vlPedido1;
    double vlPedido2;
    double vlPedido3;
    double vlPedido4;
    double vlPedido5;
    double txDesconto1;
    double txDesconto2;
    double txDesconto3;
    double txDesconto4;
    double txDesconto5;
    int tpDesconto;
    boolean bloqDescontos;
    /**
     * Products of the pauta, filled when it comes from the server; null when read locally.
     */
    List<PautaProduto> list;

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

    public boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public Date getCadastro() {
        return cadastro;
    }

    public void setCadastro(Date cadastro) {
        this.cadastro = cadastro;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Date getInicio() {
        return inicio;
    }

    public void setInicio(Date inicio) {
        this.inicio = inicio;
    }

    public Date getFim() {
        return fim;
    }

    public void setFim(Date fim) {
        this.fim = fim;
    }

    public boolean isExclusivaCliente() {
        return exclusivaCliente;
    }

    public void setExclusivaCliente(boolean exclusivaCliente) {
        this.exclusivaCliente = exclusivaCliente;
    }

    public double getVlPedido1() {
        return vlPedido1;
    }

    public void setVlPedido1(double vlPedido1) {
        this.vlPedido1 = vlPedido1;
    }

    public double getVlPedido2() {
        return vlPedido2;
    }

    public void setVlPedido2(double vlPedido2) {
        this.vlPedido2 = vlPedido2;
    }

    public double getVlPedido3() {
        return vlPedido3;
    }

    public void setVlPedido3(double vlPedido3) {
        this.vlPedido3 = vlPedido3;
    }

    public double getVlPedido4() {
        return vlPedido4;
    }

    public void setVlPedido4(double vlPedido4) {
        this.vlPedido4 = vlPedido4;
    }

    public double getVlPedido5() {
        return vlPedido5;
    }

    public void setVlPedido5(double vlPedido5) {
        this.vlPedido5 = vlPedido5;
    }

    public double getTxDesconto1() {
        return txDesconto1;
    }

    public void setTxDesconto1(double txDesconto1) {
        this.txDesconto1 = txDesconto1;
    }

    public double getTxDesconto2() {
        return txDesconto2;
    }

    public void setTxDesconto2(double txDesconto2) {
        this.txDesconto2 = txDesconto2;
    }

    public double getTxDesconto3() {
        return txDesconto3;
    }

    public void setTxDesconto3(double txDesconto3) {
        this.txDesconto3 = txDesconto3;
    }

    public double getTxDesconto4() {
        return txDesconto4;
    }

    public void setTxDesconto4(double txDesconto4) {
        this.txDesconto4 = txDesconto4;
    }

    public double getTxDesconto5() {
        return txDesconto5;
    }

    public void setTxDesconto5(double txDesconto5) {
        this.txDesconto5 = txDesconto5;
    }

    public int getTpDesconto() {
        return tpDesconto;
    }

    public void setTpDesconto(int tpDesconto) {
        this.tpDesconto = tpDesconto;
    }

    public boolean isBloqDescontos() {
        return bloqDescontos;
    }

    public void setBloqDescontos(boolean bloqDescontos) {
        this.bloqDescontos = bloqDescontos;
    }

    /**
     * Returns the list itself, so callers see and change the same list; it is null unless setList
     * was called.
     */
    public List<PautaProduto> getList() {
        return list;
    }

    /**
     * Serializing a Pauta also writes this list, so both the list's class and its PautaProduto
     * items must be serializable; PautaProduto implements Serializable.
     */
    public void setList(List<PautaProduto> list) {
        this.list = list;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash from idErp only, in step with equals: for idErp 5 the result is 31 * 1 + 5 = 36,
        // whatever the other fields hold.
        result = prime * result + idErp;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match, so an instance of a subclass never equals a plain Pauta even with the
        // same idErp.
        if (getClass() != obj.getClass()) return false;
        Pauta other = (Pauta) obj;
        // Pautas never given an idErp all hold 0 and so are equal to each other; changing idErp
        // while a Pauta is in a hash collection leaves it filed under its old hash.
        return idErp == other.idErp;
    }
}

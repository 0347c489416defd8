package br.com.zenronor.sarandroid.vo;

/**
 * One row of the positivação query: a client and its latest purchase.
 */
public class ClientePositivacao {

    int idCliente;
    String nomeCliente;
    String nomeMunicipio;
    /**
     * Date as "yyyy-MM-dd", the text SQLite returns; PositivacaoAdapter parses it.
     */
    String ultimaCompra;
    int qtdPedidos;

    public int getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    public String getNomeCliente() {
        return nomeCliente;
    }

    public void setNomeCliente(String nomeCliente) {
        this.nomeCliente = nomeCliente;
    }

    public String getNomeMunicipio() {
        return nomeMunicipio;
    }

    public void setNomeMunicipio(String nomeMunicipio) {
        this.nomeMunicipio = nomeMunicipio;
    }

    public String getUltimaCompra() {
        return ultimaCompra;
    }

    public void setUltimaCompra(String ultimaCompra) {
        this.ultimaCompra = ultimaCompra;
    }

    public int getQtdPedidos() {
        return qtdPedidos;
    }

    public void setQtdPedidos(int qtdPedidos) {
        this.qtdPedidos = qtdPedidos;
    }
}

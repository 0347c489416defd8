package br.com.zenronor.sarandroid.vo;

/**
 * A product photo. Two photos are equal when idProduto and ordem match; id, idEmpresa and md5 are
 * ignored, so AtualizaFotos can match local photos against the remote list.
 */
public class Fotos {

    int id;
    int idEmpresa;
    /**
     * The product's ERP id.
     */
    int idProduto;
    int ordem;
    String md5;

    public void setId(int id) {
        this.id = id;
    }

    public void setIdEmpresa(int idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public int getOrdem() {
        return ordem;
    }

    public void setOrdem(int ordem) {
        this.ordem = ordem;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + idProduto;
        result = prime * result + ordem;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Fotos other = (Fotos) obj;
        return idProduto == other.idProduto && ordem == other.ordem;
    }
}

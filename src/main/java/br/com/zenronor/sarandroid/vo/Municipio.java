/*
 * City record that can travel inside an Intent as a Serializable; each field has a plain getter
 * and setter with no checks.
 */
package br.com.zenronor.sarandroid.vo;

import java.io.Serializable;

/**
 * City. Serializable so it can travel in Intent extras ("MUNICIPIO").
 */
public class Municipio implements Serializable {

    /**
     * Fixed so a Municipio written to an Intent and read back deserializes; changing it makes
     * older serialized copies fail to load.
     */
    private static final long serialVersionUID = 1L;

    int id;
    int idErp;
    String nome;
    String uf;
    String pais;
    /**
     * An int, so a missing code reads as 0 rather than null.
     */
    int codigoIBGE;
    String md5;

    public Municipio() {

    }

    /**
     * Sets only id.
     */
    public Municipio(int id) {
        this.id = id;
    }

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

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getPais() {
        return pais;
    }

    public void setPais(String pais) {
        this.pais = pais;
    }

    public int getCodigoIBGE() {
        return codigoIBGE;
    }

    public void setCodigoIBGE(int codigoIBGE) {
        this.codigoIBGE = codigoIBGE;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}

/*
 * Holds one row of ICMS ST tax settings as private fields with unchecked getters and setters.
 * Identity is defined by idStIcms alone: equals and hashCode both ignore every other field. As a
 * result, instances behave as keys in hash-based collections only while that id stays fixed. Two
 * objects with the same idStIcms count as the same entry even when their rates, UF or md5 differ.
 */
package br.com.zenronor.sarandroid.vo;

public class StIcms {

    private int idStIcms;
    private int idEmpresa;
    private int idEmpresaERP;
    private int codigoST;
    private String uf;
    private String stEspecifica;
    private int contribuinteIcms;
    private double percBCIcms;
    private double aliqIcms;
    private String modalBCIcmsST;
    private double aliqIcmsST;
    private double percMargValorIcmsST;
    private boolean somarIcmsSTNf;
    /**
     * Stored and returned exactly as given. This class computes no digest, and equals ignores the
     * field.
     */
    private String md5;
    /**
     * Separate from idStIcms and ignored by equals and hashCode, so two rows with the same
     * idStIcms but different idStIcmsERP compare equal.
     */
    private int idStIcmsERP;

    public int getIdStIcms() {
        return idStIcms;
    }

    public void setIdStIcms(int idStIcms) {
        this.idStIcms = idStIcms;
    }

    public int getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(int idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public int getIdEmpresaERP() {
        return idEmpresaERP;
    }

    public void setIdEmpresaERP(int idEmpresaERP) {
        this.idEmpresaERP = idEmpresaERP;
    }

    public int getCodigoST() {
        return codigoST;
    }

    public void setCodigoST(int codigoST) {
        this.codigoST = codigoST;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getStEspecifica() {
        return stEspecifica;
    }

    public void setStEspecifica(String stEspecifica) {
        this.stEspecifica = stEspecifica;
    }

    public int getContribuinteIcms() {
        return contribuinteIcms;
    }

    public void setContribuinteIcms(int contribuinteIcms) {
        this.contribuinteIcms = contribuinteIcms;
    }

    public double getPercBCIcms() {
        return percBCIcms;
    }

    public void setPercBCIcms(double percBCIcms) {
        this.percBCIcms = percBCIcms;
    }

    public double getAliqIcms() {
        return aliqIcms;
    }

    public void setAliqIcms(double aliqIcms) {
        this.aliqIcms = aliqIcms;
    }

    public String getModalBCIcmsST() {
        return modalBCIcmsST;
    }

    public void setModalBCIcmsST(String modalBCIcmsST) {
        this.modalBCIcmsST = modalBCIcmsST;
    }

    public double getAliqIcmsST() {
        return aliqIcmsST;
    }

    public void setAliqIcmsST(double aliqIcmsST) {
        this.aliqIcmsST = aliqIcmsST;
    }

    public double getPercMargValorIcmsST() {
        return percMargValorIcmsST;
    }

    public void setPercMargValorIcmsST(double percMargValorIcmsST) {
        this.percMargValorIcmsST = percMargValorIcmsST;
    }

    public void setSomarIcmsSTNf(boolean somarIcmsSTNf) {
        this.somarIcmsSTNf = somarIcmsSTNf;
    }

    public boolean isSomarIcmsSTNf() {
        return somarIcmsSTNf;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getMd5() {
        return this.md5;
    }

    public void setIdStIcmsERP(int idStIcmsERP) {
        this.idStIcmsERP = idStIcmsERP;
    }

    public int getIdStIcmsERP() {
        return idStIcmsERP;
    }

    @Override
    public int hashCode() {
        // The hash depends only on idStIcms and is computed as 31 * 1 + idStIcms, so id 5 hashes
        // to 36. Changing idStIcms while the object is in a HashSet, or is a HashMap key, leaves
        // it filed under the old hash, and lookups then miss it.
        final int prime = 31;
        int result = 1;
        result = prime * result + idStIcms;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // plain StIcms. This keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        StIcms other = (StIcms) obj;
        // Only the id is compared. Two new objects that both still have idStIcms 0 are therefore
        // equal, whatever their other fields hold.
        return idStIcms == other.idStIcms;
    }
}

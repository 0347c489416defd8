/*
 * Holds one company's settings: identifiers, names, tax number, password, last update date,
 * max-discount origin code, state, a representative, an external Config (tipo 0), an internal
 * Config (tipo 1) and an FTP config. The no-argument constructor fills the strings with "" and
 * creates default nested objects, so those getters do not return null on a fresh instance. The
 * copy constructor builds new Date, Representante and Config objects from the source's values but
 * shares the ConfigFTP reference. Setters store the values they receive as is.
 */
package br.com.zenronor.sarandroid.vo;

import java.util.Date;

public class Empresa
{
	// ORIGEM_DESC_MAX
	// A -> Produto e Representante
	// P -> Produto
	// R -> Representante

	public static final String ORIGEM_DESC_MAX_AMBOS = "A";
	public static final String ORIGEM_DESC_MAX_PRODUTO = "P";
	public static final String ORIGEM_DESC_MAX_REPRESENTANTE = "R";

	private int id;
	private int idERP;
	private int idMatriz;
	private String nome;
	private String razao;
	private String cnpj;
	private String password;
	private Date ultimaAtualizacao;

	/**
	 * Expected to hold one of the ORIGEM_DESC_MAX codes; initialize sets it to "".
	 */
	private String origemDescMax;
	private String uf;
	private Representante representante;
	private Config configExterna;
	private Config configInterna;
	private ConfigFTP configFTP;
	private int idPortadorPadrao;
	private int idEmpresaProd;
	private int idEmpresaGrup;
	private String sistema;

	public Empresa()
	{
		initialize();
	}

	/**
	 * A null source gives the same defaults as the no-argument constructor instead of throwing.
	 */
	public Empresa(Empresa e)
	{
		if(e == null)
		{
			initialize();
			return;
		}

		this.id           = e.id;
		this.idERP        = e.idERP;
		this.idMatriz     = e.idMatriz;
		this.nome         = e.nome;
		this.razao        = e.razao;
		this.cnpj         = e.cnpj;
		this.password     = e.password;
		// A new Date keeps changes to the copy's date away from the source. A source whose date
		// was set to null makes this line throw NullPointerException.
		this.ultimaAtualizacao = new Date(e.ultimaAtualizacao.getTime());
		this.origemDescMax= e.origemDescMax;
		this.uf           = e.uf;
		this.representante = new Representante(e.representante);
		this.configExterna = new Config(e.configExterna);
		// The type is forced to 0 for external and 1 for internal, whatever the source configs
		// carried.
		this.configExterna.setTipo(0);
		this.configInterna = new Config(e.configInterna);
		this.configInterna.setTipo(1);
		// Not copied: a change to the FTP config through either company shows in both.
		this.configFTP     = e.getConfigFTP();
		this.idPortadorPadrao = e.idPortadorPadrao;
		this.idEmpresaProd    = e.idEmpresaProd;
		this.idEmpresaGrup    = e.idEmpresaGrup;
		this.sistema          = e.sistema;
	}

	/**
	 * Sets empty strings and fresh nested objects. The int ids stay 0 and sistema stays null.
	 */
	private void initialize()
	{
		this.representante = new Representante(new Representante());
		this.ultimaAtualizacao = new Date(1);
		this.nome = "";
		this.razao = "";
		this.cnpj = "";
		this.password = "";
		this.ultimaAtualizacao = new Date(1);
		this.origemDescMax = "";
		this.uf = "";

		this.representante = new Representante();
		this.configExterna = new Config();
		this.configExterna.setTipo(0);
		this.configInterna = new Config();
		this.configInterna.setTipo(1);
		this.configFTP     = new ConfigFTP();
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getIdERP()
	{
		return idERP;
	}

	public void setIdERP(int idERP)
	{
		this.idERP = idERP;
	}

	public int getIdMatriz()
	{
		return idMatriz;
	}

	public void setIdMatriz(int idMatriz)
	{
		this.idMatriz = idMatriz;
	}

	public String getNome()
	{
		return nome;
	}

	public void setNome(String nome)
	{
		this.nome = nome;
	}

	public String getRazao()
	{
		return razao;
	}

	public void setRazao(String razao)
	{
		this.razao = razao;
	}

	public String getCnpj()
	{
		return cnpj;
	}

	public void setCnpj(String cnpj)
	{
		this.cnpj = cnpj;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public Date getUltimaAtualizacao()
	{
		return ultimaAtualizacao;
	}

	/**
	 * Stored by reference with no copy. If this is set to null, a later copy of this company fails
	 * on the date.
	 */
	public void setUltimaAtualizacao(Date ultimaAtualizacao)
	{
		this.ultimaAtualizacao = ultimaAtualizacao;
	}

	public Representante getRepresentante()
	{
		return representante;
	}

	public void setRepresentante(Representante representante)
	{
		this.representante = representante;
	}

	public Config getConfigExterna()
	{
		return configExterna;
	}

	/**
	 * Unlike the constructors, this setter does not reset tipo, so the caller must pass a config
	 * with the right type.
	 */
	public void setConfigExterna(Config configExterna)
	{
		this.configExterna = configExterna;
	}

	public Config getConfigInterna()
	{
		return configInterna;
	}

	public void setConfigInterna(Config configInterna)
	{
		this.configInterna = configInterna;
	}

	public String getOrigemDescMax()
	{
		return origemDescMax;
	}

	public void setOrigemDescMax(String origemDescMax)
	{
		this.origemDescMax = origemDescMax;
	}

	public String getUf()
	{
		return uf;
	}

	public void setUf(String uf)
	{
		this.uf = uf;
	}

	public ConfigFTP getConfigFTP()
	{
		return configFTP;
	}

	public void setConfigFTP(ConfigFTP configFTP)
	{
		this.configFTP = configFTP;
	}

	public void setIdPortadorPadrao(int idPortadorPadrao)
	{
		this.idPortadorPadrao = idPortadorPadrao;
	}

	public int getIdPortadorPadrao()
	{
		return this.idPortadorPadrao;
	}

	public String getSistema()
    {
    	return sistema;
    }

	public void setSistema(String sistema)
    {
    	this.sistema = sistema;
    }

	public int getIdEmpresaProd()
    {
    	return idEmpresaProd;
    }

	public void setIdEmpresaProd(int idEmpresaProd)
    {
    	this.idEmpresaProd = idEmpresaProd;
    }

	public int getIdEmpresaGrup()
    {
    	return idEmpresaGrup;
    }

	public void setIdEmpresaGrup(int idEmpresaGrup)
    {
    	this.idEmpresaGrup = idEmpresaGrup;
    }
}

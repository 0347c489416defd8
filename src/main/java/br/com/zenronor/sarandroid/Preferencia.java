/*
 * Holds the name of a preferences store and the string keys under which its settings are saved,
 * along with two int codes that sit beside those keys.
 */
package br.com.zenronor.sarandroid;

public class Preferencia
{
	public static final String NAME = "sar_preferences";
	public static final String LOGIN_EMPRESA = "loginEmpresa";
	public static final String COMUNICA_MESES_CONSULTA = "comunicaMesesConsulta";
	public static final String BROWSE_CLIENTE_ORDEM = "browseClienteOrdem";
	public static final String BROWSE_PRODUTO_ORDEM = "browseProdutoOrdem";
    public static String BROWSE_PRODUTO_ULTIMA_PAUTA = "browseProdutoUltimaPauta";
    public static String BROWSE_PRODUTO_ULTIMA_CONSULTA = "browseProdutoUltimaConsulta";
    public static String OPCAO_BROWSE_PRODUTO_CLIENTE_FILTRO_PADRAO = "browseProdutoClienteFiltroPadrao";
    public static final String BROWSE_PEDIDO_ORDEM = "browsePedidoOrdem";
    public static final String BROWSE_PEDIDO_STATUS = "browsePedidoStatus";
    public static final String OPCAO_AVISA_PEDIDOS_PENDENTES = "avisaPedidosPendentes";
    public static final String OPCAO_BUSCA_ULTIMA_CONSULTA_PRODUTOS = "buscaUltimaConsultaProdutos";
    public static final String OPCAO_EXIBIR_CLIENTE = "opcaoExibirCliente";
    /**
     * These are int codes rather than keys like the strings around them; 1 and 2 are distinct, so
     * a stored value picks exactly one.
     */
    public static final int OPCAO_EXIBIR_CLIENTE_FANTASIA = 1;
    public static final int OPCAO_EXIBIR_CLIENTE_RAZAO = 2;
    public static final String OPCAO_EXIBIR_ERRO_COMPLETO = "opcaoExibirErroCompleto";
}

/*
 * Reads the order-entry rules for the current company into a SarConfig. select reads one
 * gestao.sarcfg row, unpacks the bloq_preco_pedido bit mask into six block flags, and copies the
 * price-list, default-price and IPI flags. It then calls buscaSarConfig to read the credit-block
 * day count from the key-value table gestao.sarconfig, defaulting to "0". Both queries use the ERP
 * id of Global.getEmpresa().
 */
package br.com.zenronor.sarandroid.postgres;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.vo.SarConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

public class SarConfigPGSQL {

    private Connection conn;

    /**
     * With this constructor conn stays null, so select cannot run until a connection is set.
     */
    public SarConfigPGSQL() {
    }

    public SarConfigPGSQL(Connection conn) {
        this.conn = conn;
    }

    public SarConfig select(int versao) throws SQLException, WarningException {

        SarConfig sarConfig = new SarConfig();
        StringBuilder stringBuilder = new StringBuilder();

        // ativa_grupost is selected only from version 523 and is read under the same test.
        if(versao >=523){
            stringBuilder.append("SELECT bloq_preco_pedido, ativa_grupost, ativar_prod_pauta,");
        }else{
            stringBuilder.append("SELECT bloq_preco_pedido, ativar_prod_pauta,");
        }

        stringBuilder.append("       preco_padrao, preco_com_ipi  FROM gestao.sarcfg");
        stringBuilder.append(" WHERE id_empresa = " +  Global.getEmpresa().getIdERP());

        PreparedStatement stmt = this.conn.prepareStatement(stringBuilder.toString());
        ResultSet rs = null;
        try {
        rs = stmt.executeQuery();

        if (rs.next()) {

            if(versao >= 523){
                sarConfig.setGrupoST(rs.getInt("ativa_grupost") == 1);
            }

            // Cada dígito binário de bloq_preco_pedido indica um tipo de bloqueio
            Integer bloq_preco_pedido = Integer.parseInt(Integer.toBinaryString(rs.getInt("bloq_preco_pedido")));

            // The mask's binary digits are parsed as a decimal number and padded to six digits, so
            // character 0 is bit 5 and character 5 is bit 0. For example 37 is binary 100101,
            // giving the forma de pagamento, limite de crédito and preço blocks. Values of 64 or
            // more give seven digits or more, and the substrings then take the six leftmost.
            DecimalFormat format = new DecimalFormat("000000");

            String str_bloq_preco_pedido = format.format(bloq_preco_pedido);

            int bloqFormapagCliente = Integer.parseInt(str_bloq_preco_pedido.substring(0, 1));
            int bloqPrecoPromocional = Integer.parseInt(str_bloq_preco_pedido.substring(1, 2));
            int bloqNovoCliente = Integer.parseInt(str_bloq_preco_pedido.substring(2, 3));
            int bloqLimiteCredito = Integer.parseInt(str_bloq_preco_pedido.substring(3, 4));
            int bloqDescontoPedido = Integer.parseInt(str_bloq_preco_pedido.substring(4, 5));
            int bloqPrecoPedido = Integer.parseInt(str_bloq_preco_pedido.substring(5, 6));

            // Each flag is only ever set to true, so a clear bit leaves the SarConfig's initial
            // value.
            if (bloqNovoCliente == 1) {
                sarConfig.setBloqNovoCliente(true);
            }

            if (bloqDescontoPedido == 1) {
                sarConfig.setBloqDescontoPedido(true);
            }

            if (bloqPrecoPedido == 1) {
                sarConfig.setBloqPrecoPedido(true);
            }

            if (bloqPrecoPromocional == 1) {
                sarConfig.setBloqPrecoPromocional(true);
            }

            if (bloqFormapagCliente == 1) {
                sarConfig.setBloqFormapagCliente(true);
            }

            if (bloqLimiteCredito == 1) {
                sarConfig.setBloqLimiteCredito(true);
            }

            sarConfig.setProdPauta(rs.getInt("ativar_prod_pauta") == 1);
            sarConfig.setPrecoPadrao(rs.getInt("preco_padrao"));
            sarConfig.setPrecoComIpi(rs.getInt("preco_com_ipi") == 1);

        }

        // Runs even when no sarcfg row exists. A stored value that is not an integer, or a null
        // valor, makes parseInt throw NumberFormatException.
        String diasBloqueioCredito = buscaSarConfig(Global.getEmpresa().getIdERP(), "Configuração", "Dias Bloqueio Crédito", "0");

        sarConfig.setDiasBloqueioCredito(Integer.parseInt(diasBloqueioCredito));

            // Returning inside the try still runs the finally, which closes rs and stmt after
            // buscaSarConfig has closed its own statement.
            return sarConfig;
        } finally {
            if (rs != null) {
                rs.close();
            }
            stmt.close();
        }
    }

    /**
     * Returns valor for the chave and nome pair, or valor_default when no row matches. chave and
     * nome are bound as parameters, while the company id is read from Global and concatenated.
     */
    private String buscaSarConfig(    Integer id_empresa
                                    , String chave
                                    , String nome
                                    , String valor_default) throws WarningException, SQLException {


        int idEmpresa = Global.getEmpresa().getIdERP();

        StringBuilder stringBuilder = new StringBuilder("SELECT valor ");
        stringBuilder.append(" FROM gestao.sarconfig");
        stringBuilder.append(" WHERE id_empresa = " + idEmpresa);
        stringBuilder.append("   AND chave      = ?");
        stringBuilder.append("   AND nome       = ?");

        PreparedStatement stmt = conn.prepareStatement(stringBuilder.toString());
        stmt.setString(1, chave);
        stmt.setString(2, nome);
        ResultSet rs = stmt.executeQuery();

        // A matching row whose valor is null returns null, not the default.
        String valor = valor_default;
        if (rs.next()) {
            valor = rs.getString("valor");
        }

        stmt.close();
        rs.close();

        return valor;

    }

}

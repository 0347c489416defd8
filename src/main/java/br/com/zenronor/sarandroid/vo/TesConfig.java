/*
 * Selects a TES code for an order from preconfigured int fields, using one of two paths. getTES
 * chooses by operation type (sale or bonus) and whether the buyer is a final consumer. getTESSig
 * chooses by whether the client's UF matches the company UF from Global, and whether the buyer is
 * a final consumer. Each getter first runs a valida overload that throws WarningException when the
 * field it is about to return is 0. validaAll checks several fields at once and reports every
 * missing one together. The setters must populate the fields before any getter is called, or the
 * getters throw.
 */
package br.com.zenronor.sarandroid.vo;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.WarningException;

import java.util.ArrayList;
import java.util.List;

/**
 * TES configuradas na empresa para venda e bonificação,
 * para consumidor final ou não, dentro e fora do estado.
 */
public class TesConfig {

    /**
     * A value of 0 means not configured. The valida methods and validaAll throw on 0 in whichever
     * field they check, and nothing else bounds the values.
     */
    private int tes;
    private int tesCF;
    private int tesBon;
    private int tesBonCF;
    private int tesFora;
    private int tesForaCF;
    /**
     * Only stored and returned. Neither selection path nor any validation reads it.
     */
    private int tesCliente;

    /**
     * @param tipoOperacao    1-Venda / 2-Bonificação
     * @return tes
     */
    public int getTES(boolean consumidorFinal, int tipoOperacao) throws Exception {
        // Runs first so that a choice which would return 0 for a sale or bonus throws instead. For
        // example, a sale to a final consumer with tesCF 0 raises the final-consumer sale warning.
        valida(consumidorFinal, tipoOperacao);
        if (tipoOperacao == Pedido.TIPO_VENDA) {
            if (consumidorFinal)
                return tesCF;
            else
                return tes;
        } else if (tipoOperacao == Pedido.TIPO_BONIFICACAO) {
            if (consumidorFinal)
                return tesBonCF;
            else
                return tesBon;
        } else {
            // Reached only when tipoOperacao is neither Pedido.TIPO_VENDA nor
            // Pedido.TIPO_BONIFICACAO. valida raises nothing for such values, so the caller
            // receives 0.
            return 0;
        }
    }

    private void valida(boolean consumidorFinal, int tipoOperacao) throws Exception {
        String msgErroTipo = null;

        // The four conditions are mutually exclusive, so at most one message is built and the
        // exception reports a single problem.
        if (tipoOperacao == Pedido.TIPO_VENDA && !consumidorFinal && tes == 0) {
            msgErroTipo = "\n\u2022 Venda normal não encontrada";
        } else if (tipoOperacao == Pedido.TIPO_BONIFICACAO && !consumidorFinal && tesBon == 0) {
            msgErroTipo = "\n\u2022 Bonificação não encontrada";
        } else if (tipoOperacao == Pedido.TIPO_VENDA && consumidorFinal && tesCF == 0) {
            msgErroTipo = "\n\u2022 Venda normal para consumidor final não encontrada";
        } else if (tipoOperacao == Pedido.TIPO_BONIFICACAO && consumidorFinal && tesBonCF == 0) {
            msgErroTipo = "\n\u2022 Bonificação para consumidor final não encontrada";
        }

        if (msgErroTipo != null) {
            msgErroTipo = "Problema ao consultar o Tipos de Entrada/Saída:\n" + msgErroTipo;
            String msgTipo = "\n\nSolicite à empresa a configuração do Tipo de Entrada/Saída para a situação apresentada";
            throw new WarningException(msgErroTipo + msgTipo);
        }
    }

    /**
     * Checks tes, tesBon, tesCF and tesBonCF together regardless of operation, but not tesFora or
     * tesForaCF. Throws one WarningException listing each of the checked fields that is 0.
     */
    public void validaAll() throws Exception {
        List<String> confErradas = new ArrayList<>();
        if (tes == 0)
            confErradas.add("\n\u2022 Venda normal não encontrada");
        if (tesBon == 0)
            confErradas.add("\n\u2022 Bonificação não encontrada");
        if (tesCF == 0)
            confErradas.add("\n\u2022 Venda normal para consumidor final não encontrada");
        if (tesBonCF == 0)
            confErradas.add("\n\u2022 Bonificação para consumidor final não encontrada");

        if (confErradas.size() > 0) {
            StringBuilder builder = new StringBuilder("Problema(s) ao consultar os Tipos de Entrada/Saída:\n");
            for (String s : confErradas) {
                builder.append(s);
            }
            // Uses plural wording when more than one field is missing. With tes and tesCF both 0,
            // two bullets appear, followed by the plural closing sentence.
            if (confErradas.size() > 1)
                builder.append("\n\nSolicite à empresa a configuração dos Tipos de Entrada/Saída para as situações apresentadas");
            else
                builder.append("\n\nSolicite à empresa a configuração do Tipo de Entrada/Saída para a situação apresentada");
            throw new WarningException(builder.toString());
        }
    }

    /**
     * Escolhe a TES conforme a UF do cliente ser ou não a da empresa.
     */
    public int getTESSig(boolean consumidorFinal, String ufCliente) throws Exception {
        // Validates using the same UF comparison as the branch below, so a missing code for the
        // branch about to be taken throws before any 0 can be returned.
        valida(consumidorFinal, ufCliente);

        // Compares the company's UF with the client's. A match selects tes or tesCF. Anything
        // else, including a null ufCliente by the equals contract, selects tesFora or tesForaCF.
        if (Global.getEmpresa().getUf().equals(ufCliente)) {
            if (consumidorFinal) {
                return tesCF;
            } else {
                return tes;
            }
        } else {
            if (consumidorFinal) {
                return tesForaCF;
            } else {
                return tesFora;
            }
        }
    }

    /**
     * Public, unlike the int overload, so callers can check a UF before asking for the code. Every
     * message here describes a sale inside or outside the state, because this path carries no
     * operation type.
     */
    public void valida(boolean consumidorFinal, String ufCliente) throws WarningException {
        String msgErroTipo = null;

        boolean operInterna = Global.getEmpresa().getUf().equals(ufCliente);

        if (operInterna && consumidorFinal && tesCF == 0) {
            msgErroTipo = "\n\u2022 Venda normal para consumidor final dentro do estado não encontrada";
        } else if (operInterna && !consumidorFinal && tes == 0) {
            msgErroTipo = "\n\u2022 Venda normal dentro do estado não encontrada";
        } else if (!operInterna && consumidorFinal && tesForaCF == 0) {
            msgErroTipo = "\n\u2022 Venda normal para consumidor final fora do estado não encontrada";
        } else if (!operInterna && !consumidorFinal && tesFora == 0) {
            msgErroTipo = "\n\u2022 Venda normal fora do estado não encontrada";
        }

        if (msgErroTipo != null) {
            msgErroTipo = "Problema ao consultar o Tipos de Entrada/Saída:\n" + msgErroTipo;
            String msgTipo = "\n\nSolicite à empresa a configuração do Tipo de Entrada/Saída para a situação apresentada";
            throw new WarningException(msgErroTipo + msgTipo);
        }
    }

    public void setTes(int tes) {
        this.tes = tes;
    }

    public void setTesCF(int tesCF) {
        this.tesCF = tesCF;
    }

    public void setTesBon(int tesBon) {
        this.tesBon = tesBon;
    }

    public void setTesBonCF(int tesBonCF) {
        this.tesBonCF = tesBonCF;
    }

    public void setTesFora(int tesFora) {
        this.tesFora = tesFora;
    }

    public int getTesFora() {
        return this.tesFora;
    }

    public void setTesForaCF(int tesForaCF) {
        this.tesForaCF = tesForaCF;
    }

    public int getTesForaCF() {
        return this.tesForaCF;
    }

    public void setTesCliente(int tesCliente) {
        this.tesCliente = tesCliente;
    }

    public int getTesCliente() {
        return tesCliente;
    }
}

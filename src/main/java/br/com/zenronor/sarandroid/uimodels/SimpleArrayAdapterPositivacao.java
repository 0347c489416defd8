/*
 * Builds the rows of the client positivação list, showing name, municipality, last purchase date
 * and order count per client. The ClientePositivacao list itself backs the ArrayAdapter, so the
 * row count follows the list. getView recycles rows through a ViewHolder stored in the view tag
 * and reformats the last-purchase text into day/month/year.
 */
package br.com.zenronor.sarandroid.uimodels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.vo.ClientePositivacao;

import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class SimpleArrayAdapterPositivacao extends ArrayAdapter<ClientePositivacao> {

    private final Context context;

    private final List<ClientePositivacao> list;

    public SimpleArrayAdapterPositivacao(Context context, List<ClientePositivacao> list) {
        super(context, R.layout.list_cliente_positivacao, list);
        this.context = context;
        this.list = list;
    }

    private static class ViewHolder {
        TextView tvNome, tvMunicipio, tvUltimaCompra, tvQtdPedidos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // The layout is inflated and the four TextViews are looked up only for a new row. Recycled
        // rows reuse the holder from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_cliente_positivacao, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.tvNome = (TextView) convertView.findViewById(R.id.tv_nome_cliente_positivacao);
            viewHolder.tvMunicipio = (TextView) convertView.findViewById(R.id.tv_municipio_positivacao);
            viewHolder.tvUltimaCompra = (TextView) convertView.findViewById(R.id.tv_ultima_compra_positivacao);
            viewHolder.tvQtdPedidos = (TextView) convertView.findViewById(R.id.tv_qtd_pedidos_positivacao);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ClientePositivacao clientePositivacao = list.get(position);

        viewHolder.tvNome.setText(clientePositivacao.getNomeCliente());
        // A null municipality is shown as empty text.
        viewHolder.tvMunicipio.setText(clientePositivacao.getNomeMunicipio() != null ? clientePositivacao.getNomeMunicipio() : "");
        // getUltimaCompra must return a date text that Joda's LocalDate.parse accepts, in ISO
        // year-month-day form. It is printed as dd/MM/yyyy. Any other form makes parse throw while
        // the row is built.
        viewHolder.tvUltimaCompra.setText(DateTimeFormat.forPattern("dd/MM/yyyy").print(LocalDate.parse(clientePositivacao.getUltimaCompra())));
        // The order count is shown as a plain number through String.valueOf.
        viewHolder.tvQtdPedidos.setText(String.valueOf(clientePositivacao.getQtdPedidos()));

        return convertView;
    }

}

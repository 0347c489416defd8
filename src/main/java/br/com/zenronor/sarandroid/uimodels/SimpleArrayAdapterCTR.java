/*
 * Renders each CTRList entry as a list row showing its number, due date, amount and balance, and
 * colours the number when the entry is past due with a balance still open. The superclass holds
 * only a placeholder array that sets the row count, while getView reads the real data from ctrList
 * by position. Rows are reused through a ViewHolder kept in the view's tag.
 */
package br.com.zenronor.sarandroid.uimodels;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.uimodels.vo.CTRList;

import java.util.Date;
import java.util.List;

public class SimpleArrayAdapterCTR extends ArrayAdapter<String> {

    private final Context context;
    private final List<CTRList> ctrList;

    public SimpleArrayAdapterCTR(Context context, List<CTRList> ctrList) {
        // The placeholder array holds one null per entry, so the inherited row count equals
        // ctrList.size() at construction time; its items are never read here.
        super(context, R.layout.list_browse_ctr, new String[ctrList.size()]);
        this.context = context;
        this.ctrList = ctrList;
    }

    /**
     * Caches the row's text views and the number's original colours so recycled rows skip
     * findViewById and can be restored after a highlight.
     */
    private static class ViewHolder {
        TextView numero;
        TextView vencimento;
        TextView valor;
        TextView saldo;
        ColorStateList numeroCorPadrao;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_browse_ctr, parent, false);
            holder = new ViewHolder();
            holder.numero 	 = (TextView) convertView.findViewById(R.id.numero_list_ctr);
            holder.vencimento   = (TextView) convertView.findViewById(R.id.vencimento_list_ctr);
            holder.valor 	 = (TextView) convertView.findViewById(R.id.valor_list_ctr);
            holder.saldo 	 = (TextView) convertView.findViewById(R.id.saldo_list_ctr);
            // Read right after inflation, before any colour change, so it keeps the layout's
            // default colours that the else branch restores.
            holder.numeroCorPadrao = holder.numero.getTextColors();
            
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }
        CTRList ctr = ctrList.get(position);
        holder.numero.setText(ctr.getNumero());
        holder.vencimento.setText(Util.formatDate(ctr.getVencimento()));
        holder.valor.setText(Util.formataValorMonetario(ctr.getValor()));
        holder.saldo.setText(Util.formataValorMonetario(ctr.getSaldo()));
        

        Log.d("qwe", ctr.getNumero() + "/" + ctr.getSaldo());
        // overdue entries with an open balance are highlighted
        if (ctr.getSaldo() >= 0.01 && ctr.getVencimento().getTime() < new Date().getTime()) {
            // Reached only when the balance is at least 0.01 and the due time is strictly before
            // now; a balance of 0.005, or a due time still ahead, falls to the else branch.
            holder.numero.setTextColor(Color.parseColor("#A03B24"));
        } else {
            // Resetting is required because a recycled row may still carry the highlight from an
            // earlier position.
            holder.numero.setTextColor(holder.numeroCorPadrao);
        }

        return convertView;
    }


}

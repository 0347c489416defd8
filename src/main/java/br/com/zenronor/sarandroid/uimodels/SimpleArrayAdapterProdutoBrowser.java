/*
 * Builds one list row per Produto for a product browse screen. The base ArrayAdapter gets a String
 * array with the same length as the product list, so the row count comes from that array while
 * getView reads each row's data from the product list by position. Each row shows the code, a
 * description with reference and class suffixes, the unit, brand, stock and three formatted
 * prices. The text is green for a promotional price and dark blue otherwise. A promo line appears
 * only when DescPromoService returns a quantity rule for the product and the client.
 */
package br.com.zenronor.sarandroid.uimodels;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.pedido.DescPromoService;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.DescPromo;
import br.com.zenronor.sarandroid.vo.Produto;

import java.util.List;

public class SimpleArrayAdapterProdutoBrowser extends ArrayAdapter<String> {
	private final Context context;
	private final List<Produto> list;
	private final List<DescPromo> regras;
	private final Cliente cliente;

	public SimpleArrayAdapterProdutoBrowser(Context context,
			List<Produto> list, List<DescPromo> regras, Cliente cliente) {
		// The array holds only nulls and serves as the row count: products added to the list later
		// get no rows unless the adapter is rebuilt.
		super(context, R.layout.list_browse_produto2, new String[list.size()]);
		this.context = context;
		this.list = list;
		this.regras = regras;
		this.cliente = cliente;
	}

	/** Mantem os controles de layout */
	private static class ViewHolder {
		TextView tvCodigo, tvDesc, tvUnidade, tvQtdEstoque, tvMarca, tvValor1, tvValor2, tvValor3, tvPromoRegra;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Produto produto = list.get(position);
		View rowView = convertView;
		ViewHolder holder = null;
		DescPromo regra = null;

		// A null convertView means there is no recycled row, so the layout is inflated and its
		// views are looked up once. Passing false uses the parent's layout params without
		// attaching the row, which the ListView does itself.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.list_browse_produto2, parent,
					false);

			holder = new ViewHolder();
			holder.tvCodigo = (TextView) rowView.findViewById(R.id.tvCodigoBrowseProduto);
			holder.tvDesc = (TextView) rowView.findViewById(R.id.tvDescBrowseProduto);
			holder.tvUnidade = (TextView) rowView.findViewById(R.id.tvUnidadeBrowseProduto);
			holder.tvQtdEstoque = (TextView) rowView.findViewById(R.id.tvQtdEstoqueProduto);
			holder.tvMarca = (TextView) rowView.findViewById(R.id.tvMarcaBrowseProduto);
			holder.tvValor1 = (TextView) rowView.findViewById(R.id.tvValor1BrowseProduto);
			holder.tvValor2 = (TextView) rowView.findViewById(R.id.tvValor2BrowseProduto);
			holder.tvValor3 = (TextView) rowView.findViewById(R.id.tvValor3BrowseProduto);
			holder.tvPromoRegra = (TextView) rowView
					.findViewById(R.id.tvPromoRegraBrowseProduto);

			// The holder is stored in the tag so recycled rows skip findViewById.
			rowView.setTag(holder);
		} else {
			// Cache dos controles
			holder = (ViewHolder) rowView.getTag();
		}

		holder.tvCodigo.setText(produto.getCodigo());

		String descrDet = produto.getDescrDet();

		// The reference is appended only when it is not blank: "Parafuso" with reference "X1"
		// becomes "Parafuso - Ref.:X1".
		if (produto.getReferencia().trim().length() > 0) {
			descrDet += " - Ref.:" + produto.getReferencia();
		}

		// Only the exact class values A, B or C are appended, for example " - (B)". Any other
		// value, lowercase included, adds nothing.
		if (produto.getClasse() != null
				&& (produto.getClasse().equals("A")
						|| produto.getClasse().equals("B") || produto
						.getClasse().equals("C"))) {
			descrDet += " - (" + produto.getClasse() + ")";
		}

		holder.tvDesc.setText(descrDet);
		holder.tvUnidade.setText("Unidade: " + produto.getUnidade());
		holder.tvMarca.setText("Marca: " + produto.getMarca());
		holder.tvQtdEstoque.setText("Estoque: " + produto.getQtdEstoque());
		holder.tvValor1.setText(Util.formataValorMonetario(produto.getValor1()));
		holder.tvValor2.setText(Util.formataValorMonetario(produto.getValor2()));
		holder.tvValor3.setText(Util.formataValorMonetario(produto.getValor3()));

		// Both branches set every colour because a recycled row still carries the colour of the
		// product it showed before.
		if (produto.isPrecoPromocional()) // Se for preço promocional então o text passa a ser na cor verde
		{
			holder.tvCodigo.setTextColor(Color.parseColor("#008000"));
			holder.tvDesc.setTextColor(Color.parseColor("#008000"));
			holder.tvUnidade.setTextColor(Color.parseColor("#008000"));
			holder.tvMarca.setTextColor(Color.parseColor("#008000"));
			holder.tvQtdEstoque.setTextColor(Color.parseColor("#008000"));
			holder.tvValor1.setTextColor(Color.parseColor("#008000"));
			holder.tvValor2.setTextColor(Color.parseColor("#008000"));
			holder.tvValor3.setTextColor(Color.parseColor("#008000"));
		}
		else
		{
			holder.tvCodigo.setTextColor(Color.parseColor("#0D47A1"));
			holder.tvDesc.setTextColor(Color.parseColor("#0D47A1"));
			holder.tvUnidade.setTextColor(Color.parseColor("#0D47A1"));
			holder.tvMarca.setTextColor(Color.parseColor("#0D47A1"));
			holder.tvQtdEstoque.setTextColor(Color.parseColor("#0D47A1"));
			holder.tvValor1.setTextColor(Color.parseColor("#0D47A1"));
			holder.tvValor2.setTextColor(Color.parseColor("#0D47A1"));
			holder.tvValor3.setTextColor(Color.parseColor("#0D47A1"));
		}

		// With no rule list the lookup is skipped, regra stays null and the promo line is hidden.
		if (regras != null) {
			regra = DescPromoService.regraSinalQuantidade(regras, produto, cliente);
		}

		if (regra != null) {
			holder.tvPromoRegra.setText(context.getString(
					R.string.browse_produto_desc_promo_qtd,
					fmtNum(regra.getTxDesconto()),
					fmtNum(regra.getQtdMinima())));
			holder.tvPromoRegra.setVisibility(View.VISIBLE);
		} else {
			// GONE is set explicitly so that a recycled row does not keep a promo line left over
			// from another product.
			holder.tvPromoRegra.setVisibility(View.GONE);
		}

		return rowView;
}
    /**
     * Prints whole numbers without ".0", so 10.0 gives "10" and 2.5 gives "2.5". The infinity
     * check keeps Infinity from being cast to a long. NaN fails the equality test and prints as
     * "NaN".
     */
    private String fmtNum(double v) {
        if (v == Math.floor(v) && !Double.isInfinite(v)) {
            return String.valueOf((long) v);
        }
        return String.valueOf(v);
    }}

package br.com.zenronor.sarandroid.pedido;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.GlobalActivityFragment;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.vo.Pedido;

/**
 * Order editor. The order travels in Global.pedido; a null one starts a new order. The pages are
 * dados (0), itens (1), total (2) and flex (3), and they rely on setUserVisibleHint, which the
 * FragmentPagerAdapter calls in its default behaviour.
 */
public class UpdatePedidoActivity extends GlobalActivityFragment implements View.OnClickListener {

	ViewPager pager;
	Button[] abas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		try {
			if (Global.pedido == null)
				Global.pedido = new Pedido(this);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(R.layout.activity_update_pedido);

		pager = (ViewPager) findViewById(R.id.updPedido_pager);
		abas = new Button[] { (Button) findViewById(R.id.btn_tab_dados), (Button) findViewById(R.id.btn_tab_itens),
				(Button) findViewById(R.id.btn_tab_total), (Button) findViewById(R.id.btn_tab_flex) };

		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return 4;
			}

			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0: return new MainPedidoFragment();
				case 1: return new ItensPedidoFragment();
				case 2: return new TotalPedidoFragment();
				default: return new FlexPedidoFragment();
				}
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				marcaAba(position);
			}
		});
		for (Button aba : abas)
			aba.setOnClickListener(this);
		marcaAba(pager.getCurrentItem());
	}

	private void marcaAba(int position) {
		for (int i = 0; i < abas.length; i++)
			abas[i].setSelected(i == position);
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < abas.length; i++)
			if (v == abas[i])
				pager.setCurrentItem(i);
	}

	/**
	 * Called once the order is saved: removing the adapter detaches every page, and their onPause
	 * still reads Global.pedido, which the caller clears afterwards.
	 */
	public void soltarAbas() {
		pager.setAdapter(null);
	}
}

/*
 * Base FragmentActivity that, once the session check passes, titles the screen with the current
 * Empresa's ERP id and upper-cased razão. For example, id 12 with razão "Loja" gives "12. LOJA",
 * and a null razão gives "12. Sem nome.".
 */
package br.com.zenronor.sarandroid;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import br.com.zenronor.sarandroid.vo.Empresa;

public class GlobalActivityFragment extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Sessao.expirada(this)) {
			return;
		}

		String empresaRazao = "";
		Empresa empresa = null;
		try {
			empresa = Global.getEmpresa();
			empresaRazao = Integer.toString(empresa.getIdERP()) + ". ";
			if (empresa.getRazao() != null)
				empresaRazao += empresa.getRazao().toUpperCase();
			else
				empresaRazao += "Sem nome.";

			this.setTitle(empresaRazao);
		}
		catch (WarningException e) {
			Log.w("GlobalActivityFragment", "sessao invalida apos a guarda", e);
		}
	}
}

/*
 * Base activity that, once Sessao.expirada has passed, marks its window FLAG_SECURE and sets the
 * app title.
 */
package br.com.zenronor.sarandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class GlobalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (Sessao.expirada(this)) {
			return;
		}

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		this.setTitle(R.string.app_title);

	}

}

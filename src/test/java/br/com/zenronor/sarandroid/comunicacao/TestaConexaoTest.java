/*
 * Exercises ConfigActivity's connection test against the ERP database twice, once with the right
 * password and once with a wrong one. testa fills the form through its fields and presses Testar.
 * It then polls the main looper, because the answer arrives from background work as a toast or an
 * alert dialog.
 */
package br.com.zenronor.sarandroid.comunicacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import br.com.zenronor.sarandroid.ConfigActivity;
import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** ConfigActivity's Testar button: TestaConexao runs EmpresaPGSQL.test against the ERP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TestaConexaoTest {

	/** Fills the connection as a user does, presses Testar and waits for TestaConexao's answer. */
	private ConfigActivity testa(String senha) throws Exception {
		// Drops any company left in Global before the screen opens.
		Global.setEmpresa(null);
		ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		// ids and valores pair by index: ERP id, matriz and representative code 1, then the
		// connection fields from ErpDb with the given password.
		int[] ids = {R.id.etIdERP_empresa, R.id.etIdMatriz_empresa, R.id.etCod_representante, R.id.etHost_config,
				R.id.etPort_config, R.id.etDBname_config, R.id.etUser_config, R.id.etPassword_config};
		String[] valores = {"1", "1", "1", ErpDb.HOST, ErpDb.PORT, ErpDb.DB, ErpDb.USER, senha};
		for (int i = 0; i < ids.length; i++)
			((EditText) a.findViewById(ids[i])).setText(valores[i]);
		a.findViewById(R.id.btTestar_config).performClick();
		long fim = System.currentTimeMillis() + 30_000;
		// Keeps waiting while there is no dialog and the latest toast is still the start message,
		// for up to 30 seconds. Each round sleeps 20 ms and idles the main looper so posted
		// results are delivered. A dialog or any other toast ends the wait.
		while (ShadowAlertDialog.getLatestAlertDialog() == null && "Iniciando teste. Aguarde.".equals(ShadowToast.getTextOfLatestToast())
				&& System.currentTimeMillis() < fim) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a;
	}

	@Test
	public void testaAConexaoDaEmpresa() throws Exception {
		ErpDb.reset("INSERT INTO gestao.empresa (id_empresa, nome, id_matriz) VALUES (1, 'Empresa Teste', 1)");
		testa(ErpDb.PASSWORD);
		assertEquals("Consulta realizada com sucesso!", ShadowToast.getTextOfLatestToast());

		// The wrong password must produce a dialog whose message carries the password
		// authentication failure text.
		testa("senha-errada");
		AlertDialog erro = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(erro);
		assertTrue(String.valueOf(shadowOf(erro).getMessage()), String.valueOf(shadowOf(erro).getMessage()).contains("A autenticação por senha falhou"));
	}
}

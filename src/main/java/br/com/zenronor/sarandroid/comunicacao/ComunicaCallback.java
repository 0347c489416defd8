/*
 * Lets a background sync get a context, run UI-thread code and post feedback.
 */
package br.com.zenronor.sarandroid.comunicacao;

import android.content.Context;

public interface ComunicaCallback {
	Context getApplicationContext();
	void runOnUiThread(Runnable r);
	void postUserFeedback(String msg, boolean update, boolean quiet);
}

/*
 * Sends an activity back to SplashScreen when Global reports no valid session, and returns true so
 * callers can stop their setup at once.
 */
package br.com.zenronor.sarandroid

import android.app.Activity
import android.content.Intent
import android.util.Log

object Sessao
{
  private const val TAG = "Sessao"


  @JvmStatic
  fun expirada(activity: Activity): Boolean
  {
    if (Global.isSessaoValida()) return false
    Log.w(TAG, "sessao ausente em ${activity.javaClass.simpleName}, reiniciando pelo Splash")
    activity.startActivity(
      Intent(activity, SplashScreen::class.java)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
    activity.finish()
    return true
  }
}

/*
 * Forwards each intent it gets, at creation or on arrival later, to SplashActivity with its
 * action, data and extras kept, then finishes itself.
 */
package com.lanmetra.thechurchapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class DeepLinkActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    forwardToSplash(intent)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    forwardToSplash(intent)
  }

  private fun forwardToSplash(intent: Intent?) {

    // hand the incoming intent over to the SplashActivity and close this one

    if (intent == null) {
      // With no intent, finish is skipped and this activity stays open.
      return
    }

    // Only the target class changes; the same intent object is reused.
    intent.setClass(this, SplashActivity::class.java)

    startActivity(intent)
    finish()
  }

}

/*
 * Builds a vertical form in code, with an app key field and an Open button. A click starts
 * MainActivity for the trimmed key with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.lanmetra.thechurchapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * Start screen of an app utility build: asks for an app key and opens that app.
 */
class AppUtilityActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // 16 dp in pixels: at density 2.0 this is 32.
    val padding = (16 * resources.displayMetrics.density).toInt()
    val appKeyField = EditText(this).apply {
      hint = "App key"
      setSingleLine()
    }
    val openButton = Button(this).apply {
      text = "Open"
      setOnClickListener {
        val appKey = appKeyField.text.toString().trim()
        // An empty or all-blank key does nothing.
        if (appKey.isNotEmpty()) MainActivity.start(appKey, this@AppUtilityActivity, Intent.FLAG_ACTIVITY_CLEAR_TOP)
      }
    }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(padding, padding, padding, padding)
      addView(appKeyField)
      addView(openButton)
    })
  }
}

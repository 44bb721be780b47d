package com.lanmetra.thechurchapp

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lanmetra.thechurchapp.valleyfamilychurch.R

/**
 * Page shown where there is no handler to display: a centred "content is unavailable" message.
 */
class ErrorFragment : Fragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // The TextView is built in code, so no layout is inflated and the container is not used.
    return TextView(inflater.context).apply {
      gravity = Gravity.CENTER
      setText(R.string.error_content_is_unavailable)
    }
  }
}

package com.lanmetra.widgets;

import android.app.Dialog;
import android.content.Context;

/**
 * Transparent dialog that covers the whole screen, system bars included.
 */
public class FullscreenDialog extends Dialog {
    public FullscreenDialog(Context context, boolean cancelable) {
        // This platform theme makes the window transparent, untitled and fullscreen.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setCancelable(cancelable);
    }
}

package com.lanmetra.thechurchapp.handlers.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "externalBrowser" handler: opens its URL in the device's browser instead of an app screen.
 */
public class ExternalBrowserHandler extends NavigationHandler {

    /**
     * The JSON key for this type of handler
     */
    public static final String JSON_VALUE = "externalBrowser";

    public ExternalBrowserHandler() {
        handlerName = JSON_VALUE;
    }

    @Override
    public void navigate(Context context, int requestCode, int flags) {
        // Without a URL there is nothing to open, so the call does nothing.
        if (feedUri == null) return;
        if (context == null) context = TheChurchApp.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, feedUri).addFlags(flags);
        // Starting an activity outside an Activity context needs FLAG_ACTIVITY_NEW_TASK. The
        // caller's flags are kept alongside it.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

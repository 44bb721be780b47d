/*
 * Starts the main activity either for the root app, clearing the activities above it, or for the
 * app named by appKey. Equality adds appKey and isHome to the base check of class and handler
 * name.
 */
package com.lanmetra.thechurchapp.handlers.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;

import java.util.Objects;

/**
 * Opens an app: another app by its key, or (as "home", or without a key) the main screen of the
 * root app.
 */
public class AppHandler extends NavigationHandler {

    public static final String JSON_VALUE = "app";
    public static final String HOME_JSON_VALUE = "home";

    @Expose
    public String appKey;

    @Expose
    public boolean isHome;

    public AppHandler() {
        type = HandlerType.App;
        handlerName = JSON_VALUE;
    }

    /** Links to different apps are different handlers (a tab or menu row matches by equality). */
    @Override
    public boolean equals(ActionHandler other) {
        // The casts hold because super.equals has already required the same class.
        return super.equals(other) && Objects.equals(appKey, ((AppHandler) other).appKey) && isHome == ((AppHandler) other).isHome;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), appKey, isHome);
    }

    @Override
    public void navigate(Context context, int requestCode, int flags) {
        // With no context the application context is used, which is not an Activity.
        if (context == null) {
            context = TheChurchApp.getAppContext();
        }
        if (!(context instanceof Activity)) {
            // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
            // context, such as the application context above.
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        // Any one of three things sends the user home: the flag, a handler named "home", or a
        // missing key; for example {"handler":"app"} with no appKey opens the root app.
        if (isHome || HOME_JSON_VALUE.equals(handlerName) || appKey == null) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | flags);
            ApplicationInstance root = ApplicationInstance.getRootInstance();
            // Without a root instance the intent carries no appKey extra.
            if (root != null) {
                intent.putExtra("appKey", root.appKey);
            }
            context.startActivity(intent);
        } else {
            MainActivity.start(appKey, context, flags);
        }
    }
}

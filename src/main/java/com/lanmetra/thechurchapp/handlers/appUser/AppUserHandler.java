package com.lanmetra.thechurchapp.handlers.appUser;

import android.content.Context;

import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;

/**
 * An action on the app user's account, sent by content or JS; its "authenticate" command prompts the
 * sign-in of the handler's auth provider (the app's own when none is named). It opens no screen.
 */
public class AppUserHandler extends NavigationHandler {

    public static final String JSON_VALUE = "appUser";
    public static final String COMMAND_AUTHENTICATE = "authenticate";

    public AppUserHandler() {
        handlerName = JSON_VALUE;
    }

    @Override
    public void navigate(Context context, int requestCode, int flags) {
        // The provider is looked up before the command is checked.
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        AuthProvider provider = instance.getAuthManager().getProvider(authProviderId);
        // Any other command, or a provider that is not found, does nothing.
        if (COMMAND_AUTHENTICATE.equals(command) && provider != null) {
            provider.promptLogin(context, this, true, instance);
        }
    }
}

package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

/**
 * Told on the main thread when an app's setup and structure have loaded, or which step failed.
 */
public interface AppLoadListener {
    void onAppLoaded(ApplicationInstance appInstance);

    /**
     * appLoadContext names the failed step; a setup failure may still be followed by onAppLoaded.
     */
    void onAppLoadError(ApplicationInstance appInstance, AppLoadContext appLoadContext, Exception e);
}

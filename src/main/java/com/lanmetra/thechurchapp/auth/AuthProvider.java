package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.ApplicationInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import http.Header;

/**
 * One sign-in service of an app: where its tokens come from, which domains they may be sent to,
 * and the signed-in user's token.
 */
public class AuthProvider {

    public enum EventType {
        FINISHED
    }

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Expose
    private String id;

    @Expose
    private String tokenUrl;

    @Expose
    private List<String> authorizedDomains = new ArrayList<>();

    private AuthToken token;
    private boolean signedIn;
    private boolean initialized;

    public String getId() {
        return id;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getAccessToken() {
        return signedIn && token != null ? token.token : null;
    }

    public void setToken(AuthToken token) {
        this.token = token;
        this.signedIn = token != null;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isAuthorizedFor(Uri uri) {
        String host = uri != null ? uri.getHost() : null;
        if (getAccessToken() == null || host == null) return false;
        for (String domain : authorizedDomains) {
            if (host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public List<Header> getHeaders() {
        String accessToken = getAccessToken();
        if (accessToken == null) return Collections.emptyList();
        String type = token.type != null ? token.type : "Bearer";
        return Collections.singletonList(new Header("Authorization", type + " " + accessToken));
    }

    public void save() {
        TheChurchApp.getPreferences().edit()
                .putString("auth_token_" + id, signedIn && token != null ? GSON.toJson(token) : null)
                .apply();
    }

    public void promptLogin(Context context, ActionHandler nextAction, boolean interactive, ApplicationInstance appInstance) {
        throw new UnsupportedOperationException("#10");
    }
}

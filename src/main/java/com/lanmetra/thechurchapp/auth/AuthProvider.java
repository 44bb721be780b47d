/*
 * Holds one provider's id, token URL and authorized domains from JSON, plus the user's token in
 * memory. On first read the token is restored from preferences under auth_token_ plus the id,
 * unless setToken ran first. refreshToken fetches a new token from the token URL and saves it;
 * promptLogin wraps that refresh and announces the result as a local FINISHED broadcast. Only a
 * signed-in provider hands out its token, either as an Authorization header or for matching hosts.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.Constants;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.AppRuntime;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.http.DownloadCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import http.Header;

/**
 * One sign-in service of an app: where its tokens come from, which domains they may be sent to,
 * and the signed-in user's token.
 */
public class AuthProvider {

    public enum EventType {
        FINISHED
    }

    public interface RefreshListener {
        void onRefreshFinished(boolean succeeded);
    }

    public static final String EVENT_ACTION = "authProviderEvent";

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
    private boolean restored;

    public String getId() {
        return id;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getAccessToken() {
        restore();
        // Null unless the provider is signed in and holds a token.
        return signedIn && token != null ? token.token : null;
    }

    public void setToken(AuthToken token) {
        // Marks the token as restored so a later read does not overwrite it with the saved one; a
        // null token signs out.
        restored = true;
        this.token = token;
        this.signedIn = token != null;
    }

    public void setSignedIn(boolean signedIn) {
        restore();
        this.signedIn = signedIn;
        // Signing out saves, and save writes null for a signed-out provider, which removes the
        // saved token.
        if (!signedIn) save();
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isAuthorizedFor(Uri uri) {
        String host = uri != null ? uri.getHost() : null;
        if (getAccessToken() == null || host == null) return false;
        for (String domain : authorizedDomains) {
            // Matches the domain itself or any subdomain, ignoring case. For domain D, a host
            // ending in .D matches, but one ending in xD does not.
            if (host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public List<Header> getHeaders() {
        String accessToken = getAccessToken();
        if (accessToken == null) return Collections.emptyList();
        // Reached only with a token, so token is non-null here. A token of type null and value abc
        // yields Bearer abc.
        String type = token.type != null ? token.type : "Bearer";
        return Collections.singletonList(new Header("Authorization", type + " " + accessToken));
    }

    /** The token saved by an earlier run, read once, unless a token was set since. */
    private void restore() {
        if (restored) return;
        restored = true;
        String saved = TheChurchApp.getPreferences().getString("auth_token_" + id, null);
        // A restored token signs the provider in, through setToken.
        if (saved != null) setToken(GSON.fromJson(saved, AuthToken.class));
    }

    public void save() {
        TheChurchApp.getPreferences().edit()
                .putString("auth_token_" + id, signedIn && token != null ? GSON.toJson(token) : null)
                .apply();
    }

    public void refreshToken(ApplicationInstance appInstance, final RefreshListener listener) {
        String sapToken = appInstance != null ? appInstance.getAppUser().getSapToken() : null;
        // Without a token URL or a token from the app user, the listener hears false at once; the
        // listener must not be null.
        if (tokenUrl == null || sapToken == null) {
            listener.onRefreshFinished(false);
            return;
        }
        List<Header> headers = Collections.singletonList(new Header(Constants.KEY_AUTHORIZATION, "Bearer " + sapToken));
        AppRuntime.createDownloader(new DownloadCallback() {
            @Override
            public void onResponse(byte[] body, int statusCode, Map<String, String> responseHeaders, boolean cacheable, boolean fromCache) {
                AuthToken refreshed = null;
                // An error status, a body that does not parse, or JSON without a token field all
                // end as a failure and leave the current token unchanged.
                if (body != null && !HttpUtils.isErrorStatus(statusCode)) {
                    try {
                        refreshed = GSON.fromJson(new String(body, StandardCharsets.UTF_8), AuthToken.class);
                    } catch (JsonParseException ignored) {
                    }
                }
                boolean succeeded = refreshed != null && refreshed.token != null;
                // On success the new token is set, the provider is marked initialized and the
                // token is saved, all before the listener is told.
                if (succeeded) {
                    setToken(refreshed);
                    initialized = true;
                    save();
                }
                listener.onRefreshFinished(succeeded);
            }

            @Override
            public void onError(Exception exception) {
                listener.onRefreshFinished(false);
            }
        }).download(tokenUrl, headers, null);
    }

    /** Signs in by exchanging the app user's SAP token at the token URL, then broadcasts FINISHED with the outcome. */
    public void promptLogin(Context context, ActionHandler nextAction, boolean interactive, ApplicationInstance appInstance) {
        refreshToken(appInstance, succeeded -> {
            // The broadcast carries eventType FINISHED, the success flag and the from marker.
            Intent event = new Intent(EVENT_ACTION);
            event.putExtra("eventType", EventType.FINISHED);
            event.putExtra("success", succeeded);
            event.putExtra("from", Constants.AUTH_FROM_TOKEN_EXCHANGE);
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(event);
        });
    }
}

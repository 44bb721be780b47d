/*
 * Defines the common base of all handlers: a Gson that reads and writes only @Expose fields and
 * writes Uri as a plain string, a data state, and string extras. populate fills this very object
 * from JSON, and the base loadData only marks the data complete; subclasses override it to fetch
 * data. handleAuthErrorResponse reads the auth challenge of a failed response and escalates once
 * per step, first to a token refresh, then to a login prompt, and onAuthRefreshSucceeded reloads
 * after a refresh. Two handlers are equal when class and handler name match.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.dataObjects.Constants;
import com.lanmetra.util.ApplicationInstance;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Something the app can do when asked by content, a link or a trigger. Its JSON is an object whose
 * "handler" key names the type (the handler's JSON_VALUE) next to the handler's @Expose fields.
 */
public abstract class ActionHandler {

    /**
     * Uri is abstract, so registerTypeHierarchyAdapter is what makes its concrete subclasses use
     * this adapter; a null Uri is written as JSON null and read back as null.
     */
    static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeHierarchyAdapter(Uri.class, new TypeAdapter<Uri>() {
                @Override
                public void write(JsonWriter out, Uri value) throws IOException {
                    out.value(value == null ? null : value.toString());
                }

                @Override
                public Uri read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return Uri.parse(in.nextString());
                }
            })
            .create();

    public enum DataState {
        NOT_LOADED,
        DOWNLOADING,
        DOWNLOAD_COMPLETE,
        DOWNLOAD_FAILED
    }

    @Expose
    @SerializedName("handler")
    protected String handlerName;

    public HandlerType type;

    /**
     * Starts NOT_LOADED; HandlerFragment.hasContent treats only DOWNLOAD_COMPLETE as ready.
     */
    protected DataState dataState = DataState.NOT_LOADED;

    protected HashMap<String, String> extras = new HashMap<>();

    public boolean hasAttemptedAuthRefresh = false;
    public boolean hasAttemptedAuthLogin = false;

    /**
     * The text must be valid JSON: JsonParser.parseString throws JsonSyntaxException otherwise.
     */
    public static ActionHandler CreateHandler(String json) {
        return NavigationHandler.fromJson(JsonParser.parseString(json));
    }

    /** The first handler of a sap or app link (NavigationHandler.getSapHandlersFromUri), or null. */
    public static ActionHandler createSapActionItem(Uri uri) {
        List<NavigationHandler> handlers = NavigationHandler.getSapHandlersFromUri(uri);
        return handlers == null || handlers.isEmpty() ? null : handlers.get(0);
    }

    public String getHandlerName() {
        return handlerName;
    }

    public void setExtra(String key, String value) {
        extras.put(key, value);
    }

    public boolean loadData() {
        return loadData(null);
    }

    public boolean loadData(String data) {
        if (data != null) {
            populate(data);
        }
        // The base class has nothing to download, so every call, with or without data, ends
        // complete and returns true.
        dataState = DataState.DOWNLOAD_COMPLETE;
        return true;
    }

    protected void populate(String json) {
        final ActionHandler target = this;
        // The InstanceCreator hands Gson this object instead of a new one, so parsed fields are
        // written into it and fields missing from the JSON keep their values; the builder copy
        // keeps GSON's Expose and Uri setup.
        GSON.newBuilder()
                .registerTypeAdapter(getClass(), (InstanceCreator<ActionHandler>) type -> target)
                .create()
                .fromJson(json, getClass());
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public void handleAuthErrorResponse(Map<String, String> response) {
        String challenge = responseHeader(response, Constants.AUTH_KEY_WWWAUTH);
        if (challenge == null) return;
        String providerId = challengeParam(challenge, Constants.AUTH_KEY_PROVIDERID);
        // A providerId in the challenge wins; only without one does a navigation handler fall back
        // to its own auth provider.
        if (providerId == null && this instanceof NavigationHandler) {
            providerId = ((NavigationHandler) this).authProviderId;
        }
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        AuthProvider provider = instance != null ? instance.getAuthManager().getProvider(providerId) : null;
        if (provider == null) return;
        // Each handler tries a refresh once and then a login once; after both, further auth errors
        // do nothing until resetAuthRetryState clears the flags.
        if (!hasAttemptedAuthRefresh) {
            hasAttemptedAuthRefresh = true;
            provider.refreshToken(instance, this::onAuthRefreshSucceeded);
        } else if (!hasAttemptedAuthLogin) {
            hasAttemptedAuthLogin = true;
            String loginIds = challengeParam(challenge, Constants.AUTH_KEY_LOGINIDS);
            if (loginIds != null) setExtra(Constants.AUTH_KEY_LOGINIDS, loginIds);
            provider.promptLogin(TheChurchApp.getCurrentActivity(), this, true, instance);
        }
    }

    private static String responseHeader(Map<String, String> response, String name) {
        if (response == null) return null;
        for (Map.Entry<String, String> entry : response.entrySet()) {
            // Header names are compared without regard to case, as HTTP headers are; the first
            // match wins.
            if (name.equalsIgnoreCase(entry.getKey())) return entry.getValue();
        }
        return null;
    }

    private static String challengeParam(String challenge, String name) {
        // Matches the parameter name as a whole word in any case, followed by a quoted or bare
        // value: with name "realm", the challenge Bearer realm="a b", x=1 gives a b, and
        // realm=a,x=1 gives a.
        Matcher matcher = Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))",
                Pattern.CASE_INSENSITIVE).matcher(challenge);
        if (!matcher.find()) return null;
        return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
    }

    public void resetAuthRetryState() {
        hasAttemptedAuthRefresh = false;
        hasAttemptedAuthLogin = false;
    }

    public void onAuthRefreshSucceeded(boolean succeeded) {
        if (succeeded) {
            // Resetting to NOT_LOADED first lets an overriding loadData, such as ContentHandler's,
            // start a fresh download instead of returning early.
            dataState = DataState.NOT_LOADED;
            loadData();
        }
    }

    public boolean equals(ActionHandler other) {
        // Handlers of different classes never match, even when they have the same name.
        return other != null && other.getClass() == getClass() && Objects.equals(handlerName, other.handlerName);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ActionHandler && equals((ActionHandler) other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), handlerName);
    }
}

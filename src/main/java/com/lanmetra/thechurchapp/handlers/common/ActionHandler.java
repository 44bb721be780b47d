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

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Something the app can do when asked by content, a link or a trigger. Its JSON is an object whose
 * "handler" key names the type (the handler's JSON_VALUE) next to the handler's @Expose fields.
 */
public abstract class ActionHandler {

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

    protected DataState dataState = DataState.NOT_LOADED;

    protected HashMap<String, String> extras = new HashMap<>();

    public boolean hasAttemptedAuthRefresh = false;
    public boolean hasAttemptedAuthLogin = false;

    public static ActionHandler CreateHandler(String json) {
        return NavigationHandler.fromJson(JsonParser.parseString(json));
    }

    public static ActionHandler createSapActionItem(Uri uri) {
        throw new UnsupportedOperationException("#4");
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
        dataState = DataState.DOWNLOAD_COMPLETE;
        return true;
    }

    protected void populate(String json) {
        final ActionHandler target = this;
        GSON.newBuilder()
                .registerTypeAdapter(getClass(), (InstanceCreator<ActionHandler>) type -> target)
                .create()
                .fromJson(json, getClass());
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public void handleAuthErrorResponse(Map<String, String> response) {
        throw new UnsupportedOperationException("#10");
    }

    public void resetAuthRetryState() {
        hasAttemptedAuthRefresh = false;
        hasAttemptedAuthLogin = false;
    }

    public void onAuthRefreshSucceeded(boolean succeeded) {
        if (succeeded) {
            dataState = DataState.NOT_LOADED;
            loadData();
        }
    }

    public boolean equals(ActionHandler other) {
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

/*
 * Turns handler names, links and push payloads into NavigationHandler objects, and starts the
 * screen each handler stands for. A static registry maps each JSON handler name to a class.
 * newHandler builds that class through its no-argument constructor and stamps the name on it, and
 * fromJson then fills the fields from the JSON object through populate. Links and push intents are
 * parsed into handlers, which are either navigated to directly or queued in TheChurchApp.handlers
 * for MainActivity. A handler reaches its activity inside the intent as a Parcelable: its class
 * name, its JSON and its extras, in that order, which CREATOR reads back to rebuild it.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.appUser.AppUserHandler;
import com.lanmetra.thechurchapp.handlers.bible.BibleHandler;
import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageHandler;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.downloads.MediaDownloadsHandler;
import com.lanmetra.thechurchapp.handlers.internal.auth.AuthDebugHandler;
import com.lanmetra.thechurchapp.handlers.liveChat.LiveChatHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderHandler;
import com.lanmetra.thechurchapp.handlers.search.SearchHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Base of every handler that opens a screen: it knows the activity and fragment that show it,
 * travels in intents as a Parcelable and is built by name from structure XML or handler JSON.
 */
public class NavigationHandler extends ActionHandler implements Parcelable {

    /**
     * Intent extra key under which navigate puts this handler into the intent it starts.
     */
    public static final String EXTRA_HANDLER = "navigationHandler";

    private static final String TAG = "NavigationHandler";

    /**
     * Maps a handler name to its class and is filled once in the static block. Both
     * AppHandler.JSON_VALUE and HOME_JSON_VALUE map to AppHandler. A name missing here makes
     * newHandler log and return null, so a new handler type must be registered here before links
     * or JSON can build it.
     */
    private static final Map<String, Class<? extends NavigationHandler>> HANDLER_TYPES = new HashMap<>();

    static {
        HANDLER_TYPES.put(AppHandler.JSON_VALUE, AppHandler.class);
        HANDLER_TYPES.put(AppHandler.HOME_JSON_VALUE, AppHandler.class);
        HANDLER_TYPES.put(AppUserHandler.JSON_VALUE, AppUserHandler.class);
        HANDLER_TYPES.put(BibleHandler.JSON_VALUE, BibleHandler.class);
        HANDLER_TYPES.put(BlockPageHandler.JSON_VALUE, BlockPageHandler.class);
        HANDLER_TYPES.put(ChatHandler.JSON_VALUE, ChatHandler.class);
        HANDLER_TYPES.put(LiveChatHandler.JSON_VALUE, LiveChatHandler.class);
        HANDLER_TYPES.put(SearchHandler.JSON_VALUE, SearchHandler.class);
        HANDLER_TYPES.put(TableHandler.JSON_VALUE, TableHandler.class);
        HANDLER_TYPES.put(PlaylistHandler.JSON_VALUE, PlaylistHandler.class);
        HANDLER_TYPES.put(SubtabsHandler.JSON_VALUE, SubtabsHandler.class);
        HANDLER_TYPES.put(MediaDetailHandler.JSON_VALUE, MediaDetailHandler.class);
        HANDLER_TYPES.put(MediaDownloadsHandler.JSON_VALUE, MediaDownloadsHandler.class);
        HANDLER_TYPES.put("authDebug", AuthDebugHandler.class);
        HANDLER_TYPES.put("showcase", ShowcaseContentHandler.class);
        HANDLER_TYPES.put(ExternalBrowserHandler.JSON_VALUE, ExternalBrowserHandler.class);
        HANDLER_TYPES.put(ReaderHandler.JSON_VALUE, ReaderHandler.class);
    }

    /**
     * Serialized under the key "url" rather than the field name, so handler JSON spells the feed
     * address as "url".
     */
    @Expose
    @SerializedName("url")
    public Uri feedUri;

    @Expose
    public String authProviderId;

    @Expose
    public String command;

    /**
     * Stays DEFAULT unless something sets another style.
     */
    @Expose
    public TopBarStyle topBarStyle = TopBarStyle.DEFAULT;

    /**
     * newHandler and CREATOR build handlers reflectively through getConstructor(), which finds
     * only public constructors, so every subclass needs a public no-argument constructor as well.
     */
    public NavigationHandler() {
    }

    /**
     * A null string becomes a null Uri instead of being parsed.
     */
    public static NavigationHandler CreateHandler(String name, String url) {
        return CreateHandler(name, url != null ? Uri.parse(url) : null);
    }

    /**
     * Returns null for an unknown or null name; feedUri is set only on a handler that was actually
     * built.
     */
    public static NavigationHandler CreateHandler(String name, Uri url) {
        NavigationHandler handler = newHandler(name);
        if (handler != null) {
            handler.feedUri = url;
        }
        return handler;
    }

    /**
     * A null name skips the map lookup. A reflection failure, such as a registered class with no
     * public no-argument constructor, is rethrown as IllegalStateException instead of being
     * returned as null, so it surfaces as a crash rather than as a skipped handler.
     */
    private static NavigationHandler newHandler(String name) {
        Class<? extends NavigationHandler> handlerClass = name != null ? HANDLER_TYPES.get(name) : null;
        if (handlerClass == null) {
            Log.w(TAG, "Unknown handler: " + name);
            return null;
        }
        try {
            NavigationHandler handler = handlerClass.getConstructor().newInstance();
            // Overwrites the name the subclass constructor set, so the AppHandler built for
            // HOME_JSON_VALUE keeps that alias as its name.
            handler.handlerName = name;
            return handler;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Accepts null, JSON null, an array or an object. For an array it recurses and returns the
     * first element that yields a handler, so [{"handler":"nope"},{"handler":"playlist"}] gives a
     * PlaylistHandler. Any other element makes getAsJsonObject throw IllegalStateException; the
     * link and push readers catch that exception.
     */
    static NavigationHandler fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                NavigationHandler handler = fromJson(element);
                if (handler != null) return handler;
            }
            return null;
        }
        JsonObject object = json.getAsJsonObject();
        JsonElement name = object.get("handler");
        // A missing or JSON-null "handler" key is passed on as a null name, which newHandler turns
        // into null.
        NavigationHandler handler = newHandler(name != null && !name.isJsonNull() ? name.getAsString() : null);
        if (handler != null) {
            // The whole object, including the "handler" key, is handed to populate as a string to
            // fill the handler's fields.
            handler.populate(object.toString());
        }
        return handler;
    }

    /**
     * A null handler, for example one built from an unknown name, does nothing here.
     */
    public static void navigate(NavigationHandler handler, Context context) {
        if (handler != null) {
            handler.navigate(context);
        }
    }

    public static void navigate(String name, String url, Context context) {
        navigate(CreateHandler(name, url), context);
    }

    /**
     * Unlike navigate, this reports a null handler to the user as a long toast instead of ignoring
     * it.
     */
    public static void navigateOrShowError(NavigationHandler handler, Context context) {
        navigateOrShowError(handler, context, R.string.error_content_is_unavailable, 0);
    }

    /**
     * Navigates with request code 0, so only the flags are passed through. If both the handler and
     * the context are null, nothing happens.
     */
    public static void navigateOrShowError(NavigationHandler handler, Context context, int errorResId, int flags) {
        if (handler != null) {
            handler.navigate(context, 0, flags);
        } else if (context != null) {
            Toast.makeText(context, errorResId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The handlers a link carries, in order. The link is {@code sap://handler?data=JSON}, or the same over
     * https on the app's host ({@code https://platform.example/handler?data=JSON}, also for a subdomain),
     * where JSON is the URL-encoded handler JSON: an array of handler objects
     * {@code [{"handler":"list","url":"https://..."},{"handler":"app","appKey":"KEY"}]} (a single object
     * also works); MainActivity runs them one after another. {@link #getSapUri} writes it. Handler names
     * the app does not know are skipped; a link of another form, or whose data is not handler JSON, yields null.
     */
    public static List<NavigationHandler> getSapHandlersFromUri(Uri uri) {
        if (uri == null) return null;
        if (!NetworkUtils.isSapUri(uri) && !NetworkUtils.isAppUri(uri)) return null;
        // getQueryParameter undoes the URL encoding, so data holds raw JSON here.
        String data = uri.getQueryParameter(NetworkUtils.SAP_DATA);
        if (data == null) return null;
        try {
            JsonElement json = JsonParser.parseString(data);
            // A single object becomes a one-element array, so both shapes share the loop. A JSON
            // primitive leaves the array empty, and the result is then an empty list rather than
            // null.
            JsonArray array = json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
            if (json.isJsonObject()) array.add(json);
            List<NavigationHandler> handlers = new ArrayList<>();
            for (JsonElement element : array) {
                NavigationHandler handler = fromJson(element);
                if (handler != null) handlers.add(handler);
            }
            return handlers;
        } catch (JsonParseException | IllegalStateException e) {
            Log.w(TAG, "Malformed link: " + uri, e);
            return null;
        }
    }

    /** The link {@link #getSapHandlersFromUri} reads back as these handlers. */
    public static Uri getSapUri(List<? extends NavigationHandler> handlers) {
        // Each handler becomes one array element, even when there is only one handler.
        JsonArray array = new JsonArray();
        for (NavigationHandler handler : handlers) {
            array.add(GSON.toJsonTree(handler));
        }
        // appendQueryParameter encodes the JSON, and getQueryParameter decodes it when the link is
        // read back.
        return new Uri.Builder().scheme(NetworkUtils.SAP_SCHEME).authority(NetworkUtils.SAP_PATH)
                .appendQueryParameter(NetworkUtils.SAP_DATA, array.toString()).build();
    }

    /** The handler a push intent carries: its "handler" extra holds handler JSON (an object, or an array whose first known handler is used). */
    public static NavigationHandler getSapHandlerFromIntent(Intent intent) {
        // Returns null for an intent without any extras before the "handler" extra is looked up.
        if (intent == null || intent.getExtras() == null) return null;
        String json = intent.getStringExtra("handler");
        if (json == null) return null;
        try {
            return fromJson(JsonParser.parseString(json));
        } catch (JsonParseException | IllegalStateException e) {
            Log.w(TAG, "Malformed push handler: " + json, e);
            return null;
        }
    }

    /** Queues the handlers for MainActivity; one already showing its content runs them at once (a link resolved late). */
    public static void queueSapHandlers(List<NavigationHandler> handlers) {
        // Handlers are appended even when no MainActivity is ready, so they wait in the shared
        // list until something drains it.
        if (handlers != null) {
            TheChurchApp.handlers.addAll(handlers);
        }
        Activity current = TheChurchApp.getCurrentActivity();
        // Only an initialized MainActivity drains the queue here. Each handler is removed from the
        // front before it is navigated to, so handlers run in the order they were queued and the
        // list ends empty.
        if (current instanceof MainActivity && ((MainActivity) current).getInitialized()) {
            while (!TheChurchApp.handlers.isEmpty()) {
                ((MainActivity) current).navigateToHandler(TheChurchApp.handlers.remove(0));
            }
        }
    }

    public static void queueSapHandler(NavigationHandler handler) {
        queueSapHandlers(Collections.singletonList(handler));
    }

    /**
     * Subclasses override this to choose the host activity; PlaylistHandler picks
     * FullscreenFragmentActivity, for example.
     */
    public Class<?> getTargetActivityClass() {
        return FragmentHostActivity.class;
    }

    /**
     * The base class has no fragment. Subclasses that show a screen create and cache one here and
     * clear it in resetFragment.
     */
    public HandlerFragment getFragment() {
        return null;
    }

    public void resetFragment() {
    }

    public void navigate(Context context) {
        navigate(context, 0, 0);
    }

    /**
     * A null context falls back to the application context. Without an Activity context the intent
     * needs FLAG_ACTIVITY_NEW_TASK, and startActivityForResult is unavailable, so the request code
     * is ignored in that case. With an Activity, a positive request code asks for a result; zero
     * or a negative code starts the activity normally.
     */
    public void navigate(Context context, int requestCode, int flags) {
        if (context == null) {
            context = TheChurchApp.getAppContext();
        }
        Intent intent = new Intent(context, getTargetActivityClass());
        // The handler is parceled into the intent through writeToParcel. Each string extra is then
        // copied beside it as a plain intent extra.
        intent.putExtra(EXTRA_HANDLER, this);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        intent.addFlags(flags);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (requestCode > 0) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    public boolean shouldPopToMainTabsBeforeDeepLink() {
        return true;
    }

    public boolean supportsActionItem(int itemId) {
        return false;
    }

    public boolean onActionItemClicked(int itemId) {
        return false;
    }

    /**
     * Tags the handler with the root app's key under the "appKey" extra, which navigate also
     * copies into the intent.
     */
    public void setExtraWithRootAppAssociation() {
        setExtra("appKey", ApplicationInstance.getRootInstance().appKey);
    }

    /**
     * Drops the cached fragment so the next getFragment call creates a new one.
     */
    public void destroy() {
        resetFragment();
    }

    /**
     * Makes a deep copy by a round trip through a Parcel, using the same class name, JSON and
     * extras that CREATOR reads. The copy therefore holds only what toJson writes plus the extras.
     * The parcel is recycled in finally even when reading fails.
     */
    public NavigationHandler copy() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            // Rewinds the parcel so that CREATOR starts reading at the class name written first.
            parcel.setDataPosition(0);
            return CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Equal when the base comparison holds and the feed URI and command also match; authProviderId
     * and topBarStyle are not compared.
     */
    @Override
    public boolean equals(ActionHandler other) {
        return super.equals(other)
                && Objects.equals(feedUri, ((NavigationHandler) other).feedUri)
                && Objects.equals(command, ((NavigationHandler) other).command);
    }

    /**
     * Hashes the same fields that equals compares beyond the base class.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), feedUri, command);
    }


    public static final Creator<NavigationHandler> CREATOR = new Creator<NavigationHandler>() {
        @Override
        public NavigationHandler createFromParcel(Parcel in) {
            // The first string is the concrete class name that writeToParcel wrote, so the
            // subclass comes back rather than the base class.
            String className = in.readString();
            try {
                // Loads the class with this class's loader and builds it through its public
                // no-argument constructor; any failure becomes an unchecked IllegalStateException.
                NavigationHandler handler = (NavigationHandler) Class.forName(className, true, NavigationHandler.class.getClassLoader())
                        .getConstructor().newInstance();
                handler.readFromParcel(in);
                return handler;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public NavigationHandler[] newArray(int size) {
            return new NavigationHandler[size];
        }
    };

    @SuppressWarnings("unchecked")
    public void readFromParcel(Parcel in) {
        // Reads in the order writeToParcel wrote: the JSON first, then the extras map.
        populate(in.readString());
        extras = (HashMap<String, String>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order matters: class name, JSON, extras. CREATOR consumes the class name before
        // readFromParcel reads the rest.
        dest.writeString(getClass().getName());
        dest.writeString(toJson());
        dest.writeSerializable(extras);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets a field annotated with this adapter, such as PlaylistItem.MediaItem.giveAction, read
     * handler JSON given as an object or an array, and write it back out.
     */
    public static class GsonAdapter implements JsonDeserializer<NavigationHandler>, JsonSerializer<NavigationHandler> {
        @Override
        public NavigationHandler deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return fromJson(json);
        }

        @Override
        public JsonElement serialize(NavigationHandler src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes a one-element array, a shape that fromJson accepts when the JSON is read
            // back.
            JsonArray array = new JsonArray();
            array.add(GSON.toJsonTree(src));
            return array;
        }
    }
}

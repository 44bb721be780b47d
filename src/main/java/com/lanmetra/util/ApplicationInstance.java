/*
 * Keeps each loaded app in a static registry keyed by app key. The first instance created becomes
 * the root, and a current instance, falling back to the root, decides which app drives theming,
 * search and chat. applySetup parses a setup JSON with Gson, reading only @Expose fields, and
 * replaces the constants, display options, states, session constants and triggers. For the root
 * app it also copies the constants into the runtime config. saveStack stores the current instance
 * and restoreSavedAppStack later reopens it in MainActivity. Per-app tokens live in shared
 * preferences under keys built from the app key.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.SessionConstants;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationState;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.util.trigger.TriggerManager;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One loaded app (the root app or a sub-app) with its setup, display options, structure and session,
 * and the registry of the root, current and saved instances.
 */
public class ApplicationInstance {

    /**
     * One instance per app key. getInstance adds entries and nothing here removes them.
     */
    private static final Map<String, ApplicationInstance> instances = new HashMap<>();
    private static ApplicationInstance rootInstance;
    private static ApplicationInstance currentInstance;
    private static ApplicationInstance savedAppStack;

    public final String appKey;
    public JsonObject constants = new JsonObject();
    public DisplayOptions displayOptions = new DisplayOptions();
    public ApplicationStructure structure;
    public States states = new States(null);
    public SessionConstants sessionConstants;
    public final TriggerManager triggerManager = new TriggerManager();
    public boolean appMenuCurrent = false;
    public ShowcaseContentHandler activeShowcaseHandler;

    private final AppUser appUser = new AppUser();
    private Setup setup = new Setup();

    public ApplicationInstance(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Created through AppRuntime on first request and cached. The first key ever requested becomes
     * the root, so startup call order decides which app is the root.
     */
    public static synchronized ApplicationInstance getInstance(String appKey) {
        ApplicationInstance instance = instances.get(appKey);
        if (instance == null) {
            instance = AppRuntime.Companion.createApplicationInstance(appKey);
            instances.put(appKey, instance);
            if (rootInstance == null) rootInstance = instance;
        }
        return instance;
    }

    public static ApplicationInstance getRootInstance() {
        return rootInstance;
    }

    public static ApplicationInstance getCurrentInstance() {
        // Returns the root until setCurrentInstance is called, and again whenever current is set
        // back to null.
        return currentInstance != null ? currentInstance : rootInstance;
    }

    public static void setCurrentInstance(ApplicationInstance instance) {
        currentInstance = instance;
    }

    public static ApplicationInstance getInstanceForTheming() {
        return getCurrentInstance();
    }

    public static ApplicationInstance getSearchProviderInstance() {
        ApplicationInstance current = getCurrentInstance();
        // Search goes to the current app only if its setup enables it. For example, a sub-app with
        // searchEnabled false uses the root.
        return current != null && current.isSearchEnabled() ? current : rootInstance;
    }

    public static ApplicationInstance getChatProviderInstance() {
        ApplicationInstance current = getCurrentInstance();
        return current != null && current.getChatUrl() != null ? current : rootInstance;
    }

    public static ColorPalette getThemePalette() {
        ApplicationInstance instance = getInstanceForTheming();
        // Before any instance exists, the light theme palette is used.
        return instance != null ? instance.displayOptions.getPalette("theme") : DisplayOptions.getLightThemePalette();
    }

    public static ColorPalette getSideMenuThemePalette() {
        ApplicationInstance instance = getInstanceForTheming();
        return instance != null ? instance.displayOptions.getPalette("sideMenu") : DisplayOptions.getLightThemePalette();
    }

    public static void saveStack() {
        savedAppStack = getCurrentInstance();
    }

    public static void removeSavedAppStack() {
        savedAppStack = null;
    }

    public static void restoreSavedAppStack() {
        // Cleared before use, so a saved stack is restored once at most.
        ApplicationInstance saved = savedAppStack;
        savedAppStack = null;
        if (saved == null) return;
        currentInstance = saved;
        Activity activity = TheChurchApp.getCurrentActivity();
        Context context = activity != null ? activity : TheChurchApp.getAppContext();
        // With no foreground activity, the application context is used and NEW_TASK is added,
        // which Android requires when starting an activity from a non-activity context.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | (activity != null ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity.start(saved.appKey, context, flags);
    }

    public void applySetup(String json) {
        // Only @Expose fields are read, in Setup and in every type it holds.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        Setup parsed = gson.fromJson(json, Setup.class);
        // Gson gives null for empty input. That becomes a JsonParseException naming the app before
        // any field is replaced.
        if (parsed == null) throw new JsonParseException("Empty setup for " + appKey);
        setup = parsed;
        // Absent sections get empty defaults, so constants and displayOptions are not left null by
        // this call.
        constants = parsed.constants != null ? parsed.constants : new JsonObject();
        displayOptions = parsed.displayOptions != null ? parsed.displayOptions : new DisplayOptions();
        displayOptions.ensureColorPalettes();
        displayOptions.validate();
        // States turns a missing map into an empty one.
        states = new States(parsed.states);
        // Session constants are read from the raw JSON rather than from Setup.
        sessionConstants = SessionConstants.fromJson(json);
        if (parsed.triggers != null) {
            for (Map.Entry<TriggerKey, JsonObject> trigger : parsed.triggers.entrySet()) {
                // Each trigger's object is wrapped in brackets, a one-element JSON array, before
                // it becomes an action handler.
                triggerManager.setTrigger(trigger.getKey(), ActionHandler.CreateHandler("[" + trigger.getValue() + "]"));
            }
        }
        // Only the root app's constants reach the global config. Gson's plain Map parsing turns
        // numbers into Double, and putAll overwrites same-named keys while keeping the others.
        if (this == rootInstance) {
            @SuppressWarnings("unchecked")
            Map<String, Object> values = gson.fromJson(constants, Map.class);
            AppRuntime.instance.getConfig().getConstants().putAll(values);
        }
    }

    public boolean isSubApp() {
        // The root itself, and any instance while no root exists, is not a sub-app.
        return rootInstance != null && this != rootInstance;
    }

    public boolean isContainerApp() {
        return setup.containerApp;
    }

    public boolean isFavoritesEnabled() {
        return setup.favoritesEnabled;
    }

    public boolean isSearchEnabled() {
        return setup.searchEnabled;
    }

    public String getChatUrl() {
        return setup.chatUrl;
    }

    public String getStructureUrl() {
        return setup.structureUrl;
    }

    public int getTintColor() {
        return displayOptions.getPalette("brand").getPrimaryColor();
    }

    public String getSessionId() {
        return sessionConstants != null ? sessionConstants.getSessionId() : null;
    }

    public String getGuestToken() {
        return sessionConstants != null ? sessionConstants.getGuestToken() : null;
    }

    public AuthManager getAuthManager() {
        // Creates and stores an AuthManager when the setup has none. It lasts until the next
        // applySetup replaces the setup.
        return setup.auth != null ? setup.auth : (setup.auth = new AuthManager());
    }

    public AppUser getAppUser() {
        return appUser;
    }

    /** The signed-in user's SAP token for this app, kept in the app preferences. */
    public class AppUser {
        public String getSapToken() {
            return TheChurchApp.getPreferences().getString("sap_token_" + appKey, null);
        }

        public void setSapToken(String sapToken) {
            SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
            // A null token removes the key rather than storing null.
            if (sapToken != null) editor.putString("sap_token_" + appKey, sapToken);
            else editor.remove("sap_token_" + appKey);
            editor.apply();
        }
    }

    /** The items an app shows in states such as loading, keyed by the state's lower-case name. */
    public static class States {
        private final Map<String, ContentItem> items;

        States(Map<String, ContentItem> items) {
            this.items = items != null ? items : new HashMap<String, ContentItem>();
        }

        public ContentItem getNavigationItemForState(NavigationState state) {
            // The enum name is lower-cased with the root locale, so a constant named LOADING reads
            // the key "loading". A null state or an absent key gives null.
            return state != null ? items.get(state.name().toLowerCase(Locale.ROOT)) : null;
        }
    }

    /**
     * Gson target for the setup JSON. Booleans that are absent from the JSON stay false.
     */
    private static class Setup {
        @Expose
        String structureUrl;
        @Expose
        String chatUrl;
        @Expose
        boolean containerApp;
        @Expose
        boolean favoritesEnabled;
        @Expose
        boolean searchEnabled;
        @Expose
        AuthManager auth;
        @Expose
        JsonObject constants;
        @Expose
        DisplayOptions displayOptions;
        @Expose
        Map<String, ContentItem> states;
        @Expose
        Map<TriggerKey, JsonObject> triggers;
    }
}

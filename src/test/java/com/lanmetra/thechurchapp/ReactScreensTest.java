/*
 * Robolectric tests of the app's React Native screens: which activity and JS module each action
 * opens, which props it passes, and how ReactPlatformBridge answers calls made the way JS would
 * make them. The bridge is fetched as a native module from the current ReactContext of the app's
 * ReactNativeHost, and screens are found by walking the view tree. Most tests launch the app
 * through AppDriver and then take the next started activity, so each opened screen is consumed
 * before the next action. The two tests that switch the current instance or set tokens restore
 * them in finally blocks, so later tests start from the root instance without tokens.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.auth.AuthToken;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.ApplicationInstance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** React Native screens on the engine stand-in; the bridge called as JS would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ReactScreensTest {
    /**
     * Started once for the class; the tests build their URLs from its baseUrl.
     */
    private static ContentServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServerProcess.start();
    }

    /**
     * Current context of the app-wide ReactInstanceManager; bridge() and the event check both go
     * through it.
     */
    private static ReactContext react() {
        return ((TheChurchApp) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    static ReactPlatformBridge bridge() {
        return react().getNativeModule(ReactPlatformBridge.class);
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type. When rowName is
     * given, the view must also carry a TableRow tag with that name, so list rows can be picked by
     * their label. Returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type, String rowName) {
        boolean row = view.getTag() instanceof TableRow && ((TableRow) view.getTag()).getName().equals(rowName);
        if (type.isInstance(view) && (rowName == null || row)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, rowName);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Returns the first ReactRootView anywhere in the activity's window.
     */
    static ReactRootView reactRoot(Activity activity) {
        return find(activity.getWindow().getDecorView(), ReactRootView.class, null);
    }

    /**
     * The Common root sits inside react_container_for_common. The assertion fails the test right
     * away if the module found there is not "Common".
     */
    private static ReactRootView common(Activity main) {
        ReactRootView common = find(main.findViewById(R.id.react_container_for_common), ReactRootView.class, null);
        assertEquals("Common", common.getJSModuleName());
        return common;
    }

    /**
     * Takes the next started intent from the shadow application and reduces it to the simple class
     * name. The regex deletes everything up to the last dot, so "…thechurchapp.SearchActivity"
     * becomes "SearchActivity". Returns null when nothing was started.
     */
    private static String started() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    private static NavigationHandler handler(String json) {
        // CreateHandler takes a JSON array, so the single action object is wrapped in brackets.
        return (NavigationHandler) ActionHandler.CreateHandler("[" + json + "]");
    }

    @Test
    public void eachReactScreenOpensInItsActivityWithItsModuleAndProps() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        main.getNavigator().getBottomTabBar().setSelectedItemId(4);
        // The 300 ms pump lets tab 4's fragment and its React root be built before the lookup.
        AppDriver.pump(() -> false, 300);
        ReactRootView bible = find(main.getNavigator().fragmentAt(4, false).getView(), ReactRootView.class, null);
        assertEquals("Bible", bible.getJSModuleName());
        assertEquals(server.baseUrl + "apps/VP6NFC/bible.json", bible.getAppProperties().getString("url"));

        NavigationHandler.navigate("list", server.baseUrl + "apps/VP6NFC/feeds/connect.json", main);
        Activity connect = AppDriver.startNext();
        // Waits until the connect feed shows a row named "Reading plan", which the loop below
        // clicks last.
        assertTrue(AppDriver.pump(() -> find(connect.getWindow().getDecorView(), View.class, "Reading plan") != null, 10000));
        // Each row holds: the row label to click, the expected activity simple name, the JS module
        // name, one prop key, and that prop's expected value as a string. For example, "Search
        // sermons" must open SearchActivity running Search, with appSearchEnabled equal to
        // "false".
        String[][] screens = {
                {"Chat with us", "ChatActivity", "Chat", "url", server.baseUrl + "chat/VP6NFC"},
                {"Live chat", "LiveChatActivity", "LiveChat", "url", server.baseUrl + "apps/VP6NFC/live/sunday.json"},
                {"Search sermons", "SearchActivity", "Search", "appSearchEnabled", "false"},
                {"About us", "FullscreenFragmentActivity", "BlockPage", "theme", "dark"},
                {"Prayer request", "ModalBlockPageActivity", "BlockPage", "presentationStyle", "modal"},
                {"Reading plan", "FullscreenFragmentActivity", "Bible", "readingPlanId", "psalms-30"},
        };
        for (String[] screen : screens) {
            find(connect.getWindow().getDecorView(), View.class, screen[0]).performClick();
            Activity opened = AppDriver.startNext();
            assertEquals(screen[0], screen[1], opened.getClass().getSimpleName());
            assertEquals(screen[0], screen[2], reactRoot(opened).getJSModuleName());
            Bundle props = reactRoot(opened).getAppProperties();
            // String.valueOf lets a boolean prop compare against its string form.
            assertEquals(screen[0], screen[4], String.valueOf(props.get(screen[3])));
            // Every screen, whatever its module, must also get the same app key, root app key,
            // guest token and brand color.
            assertEquals(List.of("VP6NFC", "VP6NFC", "stub-guest-token-vp6nfc", "#E65100"), List.of(props.getString("appKey"),
                    props.getString("rootAppKey"), props.getString("guestToken"), props.getString("brandColor")));
        }
    }

    @Test
    public void dispatchActionAndDispatchLinkOpenTheScreenTheyNameAndAnOpenChatGetsItsCommand() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        JavaOnlyMap action = new JavaOnlyMap();
        action.putString("handler", "blockPage");
        action.putString("presentationStyle", "modal");
        bridge().dispatchAction(action);
        // The 200 ms pump lets the activity start before started() reads it.
        AppDriver.pump(() -> false, 200);
        assertEquals("ModalBlockPageActivity", started());
        bridge().dispatchLink("sap://handler?data=" + Uri.encode("[{\"handler\":\"search\",\"mediaSearchEnabled\":false}]"));
        assertEquals("SearchActivity", started());
        // An https link on another host starts nothing, even though it carries a valid handler
        // payload.
        bridge().dispatchLink("https://www.example.org/handler?data=" + Uri.encode("[{\"handler\":\"search\"}]"));
        assertNull(started());

        // Opens ChatActivity first, so the chat action below goes to the open chat instead of
        // opening a second one.
        handler("{\"handler\":\"chat\"}").navigate(main);
        assertEquals("ChatActivity", AppDriver.startNext().getClass().getSimpleName());
        JavaOnlyMap command = new JavaOnlyMap();
        command.putString("name", "openChannel");
        command.putString("channel", "prayer");
        // Reuses the earlier map, switching the handler to chat and adding a moduleCommand.
        action.putString("handler", "chat");
        action.putMap("moduleCommand", command);
        bridge().dispatchAction(action);
        AppDriver.pump(() -> false, 200);
        // With a chat already open, no activity starts; the command is sent to JS as an event
        // instead.
        assertNull(started());
        // KeptEventEmitter keeps the emitted events, so the last one is the event this dispatch
        // just produced.
        List<Pair<String, Object>> events = ((DeviceEventManagerModule.KeptEventEmitter)
                react().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)).getEvents();
        Pair<String, Object> last = events.get(events.size() - 1);
        assertEquals("ModuleCommand", last.first);
        assertEquals(Map.of("name", "openChannel", "channel", "prayer"), ((JavaOnlyMap) last.second).toHashMap().get("moduleCommand"));
    }

    @Test
    public void getThemeAndGetHeadersAnswerFromTheAppsState() throws Exception {
        AppDriver.launch(null);
        List<Object> answers = new ArrayList<>();
        // Collects the first argument of each call in order: index 0 is the root theme, 1 is the
        // headers JSON, and 2 is the theme after switching to SUBAPP1.
        Callback answer = args -> answers.add(args[0]);
        bridge().getTheme(answer);
        bridge().getHeaders(answer);
        try {
            // Resolving SUBAPP1 changes the current instance in the background; the pump waits
            // until its session id shows up.
            ApiConfig.getInstance().resolveApp("SUBAPP1", null);
            assertTrue(AppDriver.pump(() -> "stub-session-subapp1".equals(ApplicationInstance.getCurrentInstance().getSessionId()), 10000));
            bridge().getTheme(answer);
        } finally {
            // The current instance is shared across tests, so the root instance is restored even
            // when the wait fails.
            ApplicationInstance.setCurrentInstance(ApplicationInstance.getRootInstance());
        }
        assertEquals("dark", answers.get(0));
        assertEquals("light", answers.get(2));
        // getHeaders answers with a JSON string, which is parsed into a map here.
        Map<?, ?> headers = new Gson().fromJson((String) answers.get(1), Map.class);
        assertEquals(AppInfo.getInstallId(), headers.get("sap-user-install-id"));
    }

    @Test
    public void theLogoutBroadcastReattachesCommonWithALogoutCommand() throws Exception {
        AppDriver.launch(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("appKey", "VP6NFC");
        // Builds a second MainActivity for the root app key and waits up to 15000 ms for it to
        // report that it is initialized.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertTrue(AppDriver.pump(controller.get()::getInitialized, 15000));
        ReactRootView first = common(controller.get());
        // Before any logout, Common has no props.
        assertNull(first.getAppProperties());

        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("logout").putExtra("accessToken", "old-token"));
        AppDriver.pump(() -> false, 200);
        // The replacement Common root is looked up only after a pause and resume, and the
        // assertions below expect it to be in place by then.
        controller.pause().resume();
        assertEquals(0, first.getChildCount()); // the replaced Common root is unmounted
        Bundle props = common(controller.get()).getAppProperties();
        assertEquals("logout", props.getBundle("moduleCommand").getString("name"));
        // The token sent with the broadcast reaches the new Common root's props.
        assertEquals("old-token", props.getString("accessToken"));
        assertEquals("VP6NFC", props.getString("appKey"));
    }

    @Test
    public void accessAndSapTokensGoOnlyToAnAuthorizedDomain() throws Exception {
        AppDriver.launch(null);
        ApplicationInstance root = ApplicationInstance.getRootInstance();
        // Gives the "stub" provider and the root user a token each; both are cleared in finally so
        // later tests see no tokens.
        AuthProvider provider = root.getAuthManager().getProvider("stub");
        AuthToken token = new AuthToken();
        token.token = "access-1";
        provider.setToken(token);
        root.getAppUser().setSapToken("sap-1");
        try {
            String page = "{\"handler\":\"blockPage\",\"authProviderId\":\"stub\",\"url\":\"%s/a.json\"}";
            // A page on localhost receives the access token, the sap token and the provider's
            // tokenUrl.
            Bundle allowed = ((ReactNativeHandler) handler(String.format(page, "http://localhost"))).getProps();
            assertEquals(List.of("access-1", "sap-1", provider.getTokenUrl()),
                    List.of(allowed.getString("accessToken"), allowed.getString("sapToken"), allowed.getString("tokenUrl")));
            Bundle withheld = ((ReactNativeHandler) handler(String.format(page, "https://elsewhere.example"))).getProps();
            // For another domain the accessToken key is still present, but its value is null.
            assertTrue(withheld.containsKey("accessToken"));
            assertNull(withheld.getString("accessToken"));
            assertNull(withheld.getString("sapToken"));
        } finally {
            provider.setToken(null);
            root.getAppUser().setSapToken(null);
        }
    }

    @Test
    public void eachReactHandlerSurvivesAParcelRoundTrip() throws Exception {
        // Reads the feed file straight from disk, relative to the working directory; each item's
        // action becomes one handler.
        String feed = Files.readString(Path.of("stubs/server/content/apps/VP6NFC/feeds/connect.json"));
        for (JsonElement item : JsonParser.parseString(feed).getAsJsonObject().getAsJsonArray("items")) {
            NavigationHandler original = handler(item.getAsJsonObject().get("action").toString());
            Parcel parcel = Parcel.obtain();
            // Writes the handler, rewinds to position 0 and reads it back using
            // NavigationHandler's class loader, then recycles the parcel.
            parcel.writeParcelable(original, 0);
            parcel.setDataPosition(0);
            NavigationHandler copy = parcel.readParcelable(NavigationHandler.class.getClassLoader());
            parcel.recycle();
            assertEquals(original.getClass(), copy.getClass());
            // The copy counts as equal when it has the same class and the same toJson output.
            assertEquals(original.toJson(), copy.toJson());
        }
    }

    @Test
    public void aBlockPageOpensModalOrFullscreenInItsTheme() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        String light = AppDriver.hex(DisplayOptions.getLightThemePalette().getPrimaryColor());
        String dark = AppDriver.hex(DisplayOptions.getDarkThemePalette().getPrimaryColor());
        String theme = AppDriver.hex(ApplicationInstance.getThemePalette().getPrimaryColor());
        // The "theme" and "topBar" values come from the app's own palettes; they are the expected
        // colors when the theme name is neither light nor dark, such as "sepia".
        String topBar = AppDriver.hex(ApplicationInstance.getCurrentInstance().displayOptions.getPalette("topBar").getPrimaryColor());
        // Columns: the extra JSON fields, the expected activity, the React root's background and
        // the top bar's background. The modal page gets a transparent root, and topBarStyle
        // "transparent" clears the top bar while the root keeps the light color.
        String[][] pages = {
                {"\"presentationStyle\":\"modal\",\"theme\":\"dark\"", "ModalBlockPageActivity", "#00000000", dark},
                {"\"theme\":\"light\"", "FullscreenFragmentActivity", light, light},
                {"\"theme\":\"dark\"", "FullscreenFragmentActivity", dark, dark},
                {"\"theme\":\"sepia\"", "FullscreenFragmentActivity", theme, topBar},
                {"\"theme\":\"light\",\"topBarStyle\":\"transparent\"", "FullscreenFragmentActivity", light, "#00000000"},
        };
        for (String[] page : pages) {
            handler("{\"handler\":\"blockPage\"," + page[0] + "}").navigate(main);
            Activity opened = AppDriver.startNext();
            assertEquals(page[0], page[1], opened.getClass().getSimpleName());
            assertEquals(page[0], page[2], AppDriver.backgroundColor(reactRoot(opened)));
            assertEquals(page[0], page[3], AppDriver.backgroundColor(opened.findViewById(R.id.top_bar_background)));
        }
    }
}

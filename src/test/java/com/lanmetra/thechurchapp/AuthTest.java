/*
 * Robolectric tests of the app's authorization flow against a content server process that is
 * started once for the class. They cover debug-token deep links, tokens surviving a relaunch, the
 * JS bridge's login and 401-retry paths, and how the guest token is added to request headers.
 * Assertions read the server's log from an offset taken just before each action, so only later
 * requests count. They also read the events sent to JS through a kept-event emitter. The static
 * handler queue is cleared before each test so queued handlers cannot carry over.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.util.Pair;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import http.Header;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * JSON in the shape the authDebug handler takes. Each value is a marker that the tests later
     * look for in headers and getters.
     */
    private static final String TOKENS = "{\"guest_token\":\"debug-guest\",\"sap_token\":\"debug-sap\",\"access_token\":\"debug-access\"}";
    /**
     * Shared by every test in the class. Its log keeps growing across tests, which is why each
     * check reads it from an offset.
     */
    private static ContentServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServerProcess.start();
    }

    @Before
    public void emptyQueue() {
        // TheChurchApp.handlers is static, so without this a handler queued by one test could
        // still be waiting in the next.
        TheChurchApp.handlers.clear();
    }

    private static AuthProvider provider() {
        // Goes through whichever instance is current, so the result follows the most recent
        // launch.
        return ApplicationInstance.getCurrentInstance().getAuthManager().getProvider();
    }

    /** The Authorization headers the server saw on requests for the path since the log offset. */
    private static List<String> authorizations(String requestLine, int since) {
        List<String> seen = new ArrayList<>();
        Matcher request = Pattern.compile(Pattern.quote(requestLine) + "\\n((?:  .*\\n?)*)").matcher(server.output().substring(since));
        while (request.find()) {
            Matcher header = Pattern.compile("  Authorization: (.*)").matcher(request.group(1));
            // A request without an Authorization header adds null instead of being skipped. The
            // list size therefore counts requests, and a null marks an unauthenticated one.
            seen.add(header.find() ? header.group(1) : null);
        }
        return seen;
    }

    private static ReactContext reactContext() {
        ReactInstanceManager manager = ((TheChurchApp) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        // Starts building a React context when none exists yet, so a caller that asks early still
        // triggers its creation.
        if (manager.getCurrentReactContext() == null) manager.createReactContextInBackground();
        return manager.getCurrentReactContext();
    }

    /** The names of the events sent to JS so far, with each one's "token". */
    private static List<String> jsEvents() {
        List<String> names = new ArrayList<>();
        // The cast relies on the emitter recording every event it sends. Only names starting with
        // "Authorization" are kept. Event "AuthorizationChanged" with token "Bearer x" becomes
        // "AuthorizationChanged Bearer x", and a null token is concatenated as "null".
        for (Pair<String, Object> event : ((DeviceEventManagerModule.KeptEventEmitter) reactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)).getEvents()) {
            if (event.first.startsWith("Authorization")) names.add(event.first + " " + ((ReadableMap) event.second).getString("token"));
        }
        return names;
    }

    @Test
    public void anAuthDebugLinkActivatesItsTokensAndTheNextFeedRequestCarriesThem() throws Exception {
        // Taken before launch, so the feed request made by this launch falls after the offset.
        int since = server.output().length();
        // A sap URI whose data parameter is the URL-encoded JSON array holding one authDebug
        // handler.
        MainActivity main = (MainActivity) AppDriver.launch(Uri.parse("sap://handler?data=" + Uri.encode("[{\"handler\":\"authDebug\",\"tokens\":" + TOKENS + "}]")));
        // Selecting bottom tab 1 makes its feed load. The pump then waits up to 10 s for that
        // request to appear in the log.
        main.getNavigator().getBottomTabBar().setSelectedItemId(1);

        assertTrue(AppDriver.pump(() -> !authorizations("GET /apps/VP6NFC/feeds/grid.json", since).isEmpty(), 10000));
        // Only the guest token travels on the feed request, even though an access token is active.
        // The sap and access tokens are checked through their own getters.
        assertEquals(List.of("Bearer debug-guest"), authorizations("GET /apps/VP6NFC/feeds/grid.json", since));
        assertEquals("debug-sap", ApplicationInstance.getRootInstance().getAppUser().getSapToken());
        assertEquals("Bearer debug-access", provider().getHeaders().get(0).getValue());
        AppDriver.launch(null);
    }

    /**
     * Builds the same authDebug handler as the deep link but navigates it straight from an
     * activity, without a URI.
     */
    private static void debugTokens(String tokens, Activity activity) {
        NavigationHandler.navigate((NavigationHandler) ActionHandler.CreateHandler("[{\"handler\":\"authDebug\",\"tokens\":" + tokens + "}]"), activity);
    }

    @Test
    public void tokensOutliveARestartAndSoDoesSigningOut() throws Exception {
        debugTokens(TOKENS, AppDriver.launch(null));
        // The tokens are read after a second launch, which shows they outlive a restart.
        Activity restarted = AppDriver.launch(null);
        assertEquals("debug-access", provider().getAccessToken());
        assertEquals("debug-sap", ApplicationInstance.getCurrentInstance().getAppUser().getSapToken());

        // A null access_token in the debug payload clears it. Checking after another launch shows
        // that the sign-out persists as well.
        debugTokens("{\"access_token\":null}", restarted);
        AppDriver.launch(null);
        assertNull(provider().getAccessToken());
    }

    @Test
    public void promptLoginThenFinishedEmitsAuthorizationChangedOrError() throws Exception {
        AppDriver.launch(null);
        ReactPlatformBridge bridge = reactContext().getNativeModule(ReactPlatformBridge.class);
        WritableMap authenticate = Arguments.createMap();
        authenticate.putString("handler", "appUser");
        authenticate.putString("command", "authenticate");
        int since = server.output().length();

        // The refresh token set here is sent as the bearer on the token request, as the
        // /auth/token.json check shows. The stub answers with the access token that JS then
        // receives.
        bridge.setRefreshToken("js-sap");
        bridge.dispatchAction(authenticate);
        assertTrue(AppDriver.pump(() -> !jsEvents().isEmpty(), 10000));
        assertEquals(List.of("AuthorizationChanged Bearer stub-access-token"), jsEvents());
        assertEquals(List.of("Bearer js-sap"), authorizations("GET /auth/token.json", since));

        // With no refresh token, the same action ends in an AuthorizationError. It is appended as
        // the second event, and its token is null.
        bridge.setRefreshToken(null);
        bridge.dispatchAction(authenticate);
        assertTrue(AppDriver.pump(() -> jsEvents().size() > 1, 10000));
        assertEquals("AuthorizationError null", jsEvents().get(1));
        AppDriver.launch(null);
    }

    @Test
    public void a401WithWwwAuthenticateRefreshesOnceThenPromptsLogin() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        ApplicationInstance.getCurrentInstance().getAppUser().setSapToken("page-sap");
        NavigationHandler.navigate((NavigationHandler) ActionHandler.CreateHandler("[{\"handler\":\"blockPage\",\"url\":\"" + server.baseUrl + "apps/VP6NFC/feeds/list.json\"}]"), main);
        FragmentHostActivity page = (FragmentHostActivity) AppDriver.startNext();
        ReactPlatformBridge bridge = reactContext().getNativeModule(ReactPlatformBridge.class);
        // The retry behaviour is checked while the opened page is the React context's current
        // activity.
        assertSame(page, reactContext().getCurrentActivity());
        WritableMap headers = Arguments.createMap();
        // A 401 challenge naming the stub auth provider and an email login provider.
        headers.putString("WWW-Authenticate", "Bearer realm=\"api\", sap_auth_provider_id=\"stub\", sap_login_provider_ids=\"email\"");
        WritableMap response = Arguments.createMap();
        response.putInt("status", 401);
        response.putString("url", server.baseUrl + "apps/VP6NFC/feeds/list.json");
        response.putMap("responseHeaders", headers);
        int since = server.output().length();

        // The first failure makes exactly one token request. The extra 500 ms pump confirms that
        // no event reached JS, so this refresh stays silent.
        bridge.authFailed(response);
        assertTrue(AppDriver.pump(() -> authorizations("GET /auth/token.json", since).size() == 1, 10000));
        AppDriver.pump(() -> false, 500);
        assertTrue(jsEvents().isEmpty());

        // The second failure for the same URL ends in an AuthorizationChanged event, and the
        // token-request count rises to 2.
        bridge.authFailed(response);
        assertTrue(AppDriver.pump(() -> !jsEvents().isEmpty(), 10000));
        assertEquals(List.of("AuthorizationChanged Bearer stub-access-token"), jsEvents());

        // A third failure makes no further token request while the retry state is held. Only after
        // resetAuthRetryState does a fourth failure refresh again, bringing the count to 3.
        bridge.authFailed(response);
        AppDriver.pump(() -> false, 500);
        assertEquals(2, authorizations("GET /auth/token.json", since).size());
        bridge.resetAuthRetryState();
        AppDriver.pump(() -> false, 100);
        bridge.authFailed(response);
        assertTrue(AppDriver.pump(() -> authorizations("GET /auth/token.json", since).size() == 3, 10000));
        AppDriver.launch(null);
    }

    @Test
    public void theGuestTokenGoesOnlyOnRequestsWithoutAuthorizationAndTheInputListIsKept() throws Exception {
        AppDriver.launch(null);
        String guest = "Bearer " + ApplicationInstance.getRootInstance().getGuestToken();
        // A mutable copy, so that any change made by addAuthorizationHeader would show up in its
        // size.
        List<Header> plain = new ArrayList<>(List.of(new Header("Accept", "application/json")));
        // A list without Authorization comes back as a new list with the guest header appended at
        // index 1, while the input keeps its single header. A null input yields a list whose first
        // header is the guest one.
        List<Header> sent = TheChurchApp.addAuthorizationHeader(plain);
        assertEquals(1, plain.size());
        assertEquals(guest, sent.get(1).getValue());
        assertEquals(guest, TheChurchApp.addAuthorizationHeader(null).get(0).getValue());
        List<Header> signedIn = List.of(new Header("Authorization", "Bearer user"));
        // A list that already carries Authorization is returned as the same instance, untouched.
        assertSame(signedIn, TheChurchApp.addAuthorizationHeader(signedIn));
    }
}

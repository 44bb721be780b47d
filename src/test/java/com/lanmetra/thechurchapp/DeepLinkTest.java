/*
 * Tests how the app opens content from incoming links and intents. These include sap handler URIs,
 * https short links resolved through the stub server, notification and push intents, queues of
 * several handlers, and links that are malformed or must not open a screen. Each test enters
 * through the app's launch activities, then uses nextScreenFeed to take the next started screen
 * and report its feed URI once it shows text. The static handler queue is emptied before each
 * test, and some tests inspect it directly.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.testing.PlatformHost;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private static ContentServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServerProcess.start();
    }

    @Before
    public void emptyQueue() {
        TheChurchApp.handlers.clear();
    }

    private static NavigationHandler list(String path) {
        // A list handler whose feed is the given path on the stub server.
        return NavigationHandler.CreateHandler("list", server.baseUrl + path);
    }

    /** The feed of the next screen the app opened, once it has shown its content. */
    private static String nextScreenFeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.pump(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        FragmentHostActivity screen = (FragmentHostActivity) AppDriver.startNext();
        // Every screen opened this way must carry a sapTimestamp extra.
        assertNotNull(screen.getIntent().getStringExtra("sapTimestamp"));
        List<String> texts = new ArrayList<>();
        assertTrue(AppDriver.pump(() -> {
            texts.clear();
            AppDriver.collectTexts(screen.getWindow().getDecorView(), texts);
            // More than one collected text is taken to mean the screen's content has arrived.
            return texts.size() > 1;
        }, 10000));
        return screen.getNavigationHandler().feedUri.toString();
    }

    @Test
    public void aSapLinkOpensItsScreenAfterTheTabs() throws Exception {
        // The link's handler list has a single list screen. The tab titles are checked first, then
        // the linked screen opened after them.
        MainActivity main = (MainActivity) AppDriver.launch(NavigationHandler.getSapUri(List.of(list("apps/SUBAPP1/feeds/events.json"))));

        assertEquals("Home", AppDriver.tabTitles(main).get(0));
        assertEquals(server.baseUrl + "apps/SUBAPP1/feeds/events.json", nextScreenFeed());
    }

    @Test
    public void httpsShortLinksResolveThroughTheServerByRedirectOrHeader() throws Exception {
        // Each row holds a short link's last segment, the feed it must resolve to, and a request
        // line that must appear in the log.
        String[][] links = { { "youth", "apps/SUBAPP1/feeds/events.json", "GET /links/youth" },
                { "events", "apps/VP6NFC/feeds/events.json", "GET /links/events-long" } };
        for (String[] link : links) {
            int seen = server.output().length();
            AppDriver.launch(Uri.parse("https://platform.example/links/" + link[0]));

            assertEquals(server.baseUrl + link[1], nextScreenFeed());
            // Both searches start at the offset taken before this launch, so earlier iterations'
            // requests do not count.
            assertTrue(AppDriver.pump(() -> server.output().indexOf(link[2], seen) > 0, 5000));
            // Each link is first probed with a HEAD request before it resolves.
            assertTrue(server.output().indexOf("HEAD /links/" + link[0], seen) > 0);
        }
    }

    @Test
    public void aShortLinkInANotificationIntentOpensTheLinkAlone() throws Exception {
        PlatformHost.route();
        // The intent carries a short link as data as well as a handler extra. The test shows that
        // only the link opens, because no further screen starts within the next second.
        Intent push = new Intent(Intent.ACTION_VIEW, Uri.parse("https://platform.example/links/youth"))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("handler", "[{\"handler\":\"list\",\"url\":\"" + server.baseUrl + "apps/VP6NFC/feeds/events.json\"}]");
        Robolectric.buildActivity(SplashActivity.class, push).setup();
        MainActivity main = (MainActivity) AppDriver.startNext();
        assertTrue(AppDriver.pump(main::getInitialized, 15000));

        assertEquals(server.baseUrl + "apps/SUBAPP1/feeds/events.json", nextScreenFeed());
        AppDriver.pump(() -> false, 1000);
        assertNull(AppDriver.startNext());
    }

    @Test
    public void aPushIntentUploadsItsOpenedMetricAndOpensItsHandler() throws Exception {
        // A push intent with an id, a subtype, a metrics URL and one handler. It must pass through
        // DeepLinkActivity, then SplashActivity, then MainActivity.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), DeepLinkActivity.class)
                .putExtra("id", "push-42").putExtra("subtype", "broadcast")
                .putExtra("metrics_url", server.baseUrl + "metrics/notifications")
                .putExtra("handler", "[{\"handler\":\"list\",\"url\":\"" + server.baseUrl + "apps/VP6NFC/feeds/events.json\"}]");
        Robolectric.buildActivity(DeepLinkActivity.class, push).setup();
        assertTrue(AppDriver.startNext() instanceof SplashActivity);
        MainActivity main = (MainActivity) AppDriver.startNext();
        assertTrue(AppDriver.pump(main::getInitialized, 15000));

        assertEquals(server.baseUrl + "apps/VP6NFC/feeds/events.json", nextScreenFeed());
        // Advances the main looper by 30 s of simulated time so that delayed upload work becomes
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(AppDriver.pump(() -> server.output().contains("POST /metrics/notifications"), 10000));
        String upload = server.output().substring(server.output().indexOf("POST /metrics/notifications"));
        // The upload body must begin with these fields in this order. (?s) lets the .* span
        // newlines.
        assertTrue(upload, upload.matches("(?s).*body: \\{\"type\":\"notification_event\",\"subtype\":\"broadcast\",\"action\":\"opened\",\"id\":\"push-42\".*"));
    }

    @Test
    public void queuedHandlersRunInOrderAndOneThatIsATabSelectsIt() throws Exception {
        // Of three list handlers, the grid one matches a tab and selects position 1 instead of
        // opening a screen. The other two open screens, taken last-opened first, and then none
        // remain.
        Uri link = NavigationHandler.getSapUri(List.of(list("apps/SUBAPP1/feeds/events.json"),
                list("apps/VP6NFC/feeds/grid.json"), list("apps/VP6NFC/feeds/events.json")));
        MainActivity main = (MainActivity) AppDriver.launch(link);

        assertEquals(1, main.getNavigator().getSelectedPosition());
        assertEquals(server.baseUrl + "apps/VP6NFC/feeds/events.json", nextScreenFeed()); // the last one opened is on top
        assertEquals(server.baseUrl + "apps/SUBAPP1/feeds/events.json", nextScreenFeed());
        assertNull(AppDriver.startNext());
    }

    @Test
    public void aLinkThatMustNotPopKeepsHomeClosedAndAMalformedOneIsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.launch(null);
        // A search handler starts no activity and is left in the handler queue instead.
        open("sap://handler?data=" + Uri.encode("[{\"handler\":\"search\"}]"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("search", TheChurchApp.handlers.get(0).getHandlerName());
        TheChurchApp.handlers.clear();

        String listJson = Uri.encode("[{\"handler\":\"list\",\"url\":\"" + server.baseUrl + "apps/VP6NFC/feeds/events.json\"}]");
        // The five variants are bad JSON, JSON that is not an array, no data parameter, a
        // different host, and an unknown handler name. Each must start MainActivity once and queue
        // nothing.
        for (String malformed : new String[] { "sap://handler?data=%5Bnot-json", "sap://handler?data=42", "sap://handler",
                "sap://other?data=" + listJson, "sap://handler?data=" + Uri.encode("[{\"handler\":\"nosuch\"}]") }) {
            open(malformed);
            assertEquals(malformed, MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(malformed, TheChurchApp.handlers.isEmpty());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    private static void open(String uri) {
        // Each opening goes through a fresh SplashActivity, which must finish itself.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        assertTrue(splash.isFinishing());
    }
}

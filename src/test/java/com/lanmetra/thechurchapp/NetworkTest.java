/*
 * Robolectric tests that drive the app's HTTP layer against a local content server process, which
 * is started once for the class, and check what reaches the server through its captured output.
 * Each test that reads the log first records the length of server.output() and then inspects only
 * the text after it, so requests from earlier tests are not counted. The cache test loads two
 * feeds one after the other on the same URL, so the second load finds the body the first one
 * stored. The downloader test starts three AsyncHttpDownloader calls together and waits until
 * every Recorder holds at least one event.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.AppRuntime;
import com.lanmetra.util.http.AsyncHttpDownloader;
import com.lanmetra.util.http.DownloadCallback;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Shared by every test in the class; startServer sets it once before any test runs.
     */
    private static ContentServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServerProcess.start();
    }

    /** A list feed that notes each load's status and whether its body came from the cache. */
    private static final class Feed extends TableHandler {
        /**
         * Holds the status of each FeedLoaded call in arrival order: "200" for a plain load, or
         * "304 from cache" when fromDisk is true.
         */
        final List<String> loads = new ArrayList<>();

        Feed(String url) {
            feedUri = Uri.parse(url);
        }

        @Override
        public void FeedLoaded(String responseString, int statusCode, Map<String, String> headers, boolean fromDisk) {
            loads.add(statusCode + (fromDisk ? " from cache" : ""));
            // Handing the call to super keeps the normal row parsing, so tableRows gets filled and
            // the tests' wait conditions can end.
            super.FeedLoaded(responseString, statusCode, headers, fromDisk);
        }
    }

    /**
     * Turns each downloader callback into one string, so a test can compare the whole sequence at
     * once. For example, a 404 with a null body is recorded as "response 404 without body".
     */
    private static final class Recorder extends DownloadCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onResponse(byte[] body, int statusCode, Map<String, String> headers, boolean cacheable, boolean fromCache) {
            events.add("response " + statusCode + (body == null ? " without body" : ""));
        }

        @Override
        public void onError(Exception exception) {
            events.add("error " + exception.getClass().getSimpleName());
        }

        @Override
        public void onCancelled() {
            events.add("cancelled");
        }
    }

    /**
     * Returns the row names in order, so the rows of two feeds can be compared by value.
     */
    private static List<String> names(List<TableRow> rows) {
        List<String> names = new ArrayList<>();
        for (TableRow row : rows) names.add(row.getName());
        return names;
    }

    @Test
    public void everyRequestOfALaunchCarriesTheSapHeaders() throws Exception {
        // Offset into the server log; only the output after this point belongs to this launch.
        int mark = server.output().length();
        AppDriver.launch(null);
        // Waits up to 10000 ms for the list feed request, which the later checks treat as the end
        // of the launch's requests.
        assertTrue(AppDriver.pump(() -> server.output().substring(mark).contains("GET /apps/VP6NFC/feeds/list.json"), 10000));

        // Splits the log at each newline that is followed by an uppercase method and a path, such
        // as "\nGET /". Each piece is then one request line together with its headers.
        String[] requests = server.output().substring(mark).trim().split("\n(?=[A-Z]+ /)");
        assertTrue(requests[0], requests[0].startsWith("GET /apps/VP6NFC/setup.json"));
        // The text is lowercased so header names match in whatever case the client sends them.
        assertTrue(requests[0].toLowerCase().contains("sap-user-install-id: " + AppInfo.getInstallId()));
        for (String request : requests) {
            String headers = request.toLowerCase();
            assertTrue(request, headers.contains("sap-app-version: 5.19.0"));
            assertTrue(request, headers.contains("sap-device-os: android"));
            // Only the header name and separator are checked here, not its value.
            assertTrue(request, headers.contains("sap-package-source: "));
            assertTrue(request, headers.contains("sap-user-install-id: "));
        }
    }

    @Test
    public void aFeedFetchedTwiceIsRevalidatedAndServedFromTheCache() throws Exception {
        String url = server.baseUrl + "apps/VP6NFC/feeds/events.json";
        Feed first = new Feed(url);
        first.loadData(null);
        assertTrue(AppDriver.pump(() -> first.tableRows != null, 10000));
        // The mark is taken after the first load, so the If-None-Match check below sees only the
        // second feed's traffic.
        int mark = server.output().length();
        Feed second = new Feed(url);
        second.loadData(null);
        assertTrue(AppDriver.pump(() -> second.tableRows != null, 10000));

        assertEquals(List.of("200"), first.loads);
        // The second load is answered with 304 and uses the cached body, so fromDisk is true and
        // its rows must still equal the first feed's rows.
        assertEquals(List.of("304 from cache"), second.loads);
        assertEquals(names(first.tableRows), names(second.tableRows));
        // Requires a conditional request whose entity tag begins with a quote.
        assertTrue(server.output().substring(mark).toLowerCase().contains("if-none-match: \""));
    }

    @Test
    public void theDownloaderReportsRefusedConnectionsMissingFilesAndCancels() throws Exception {
        int closedPort;
        // Binding port 0 makes the system pick a free port. Closing the socket then leaves nothing
        // listening there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Recorder refused = new Recorder();
        AppRuntime.createDownloader(refused).download("http://127.0.0.1:" + closedPort + "/feed.json", null, null);
        Recorder missing = new Recorder();
        AppRuntime.createDownloader(missing).download(server.baseUrl + "apps/VP6NFC/feeds/none.json", null, null);
        Recorder cancelled = new Recorder();
        AsyncHttpDownloader downloader = AppRuntime.createDownloader(cancelled);
        downloader.download(server.baseUrl + "apps/VP6NFC/feeds/list.json", null, null);
        // Cancelling right after the download starts should produce only onCancelled, with no
        // response.
        downloader.cancel();

        assertTrue(AppDriver.pump(() -> !refused.events.isEmpty() && !missing.events.isEmpty() && !cancelled.events.isEmpty(), 10000));
        // Pumps another 300 ms with a condition that is never true. Any late second callback
        // therefore lands in the lists before the exact-equality checks run.
        AppDriver.pump(() -> false, 300);
        assertEquals(List.of("error ConnectException"), refused.events);
        assertEquals(List.of("response 404 without body"), missing.events);
        assertEquals(List.of("cancelled"), cancelled.events);
    }
}

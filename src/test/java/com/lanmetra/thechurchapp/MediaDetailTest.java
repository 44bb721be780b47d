/*
 * Robolectric tests of the media detail screen and the playlist download library. Most tests open
 * the "Sermon" tab, whose page shows the item from the `sermon-1.json` stub. Expected texts come
 * from that same file, and expected links from the server's base URL. `recordStates` collects
 * every download state update for one item id through a library listener, so the exact order of
 * states can be checked. `iconOf` reads which drawable resource the download button's icon was
 * built from. The last test compares playlists directly, without launching the app.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.widgets.FullscreenDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MediaDetailTest {
    /**
     * Base URL of the stub server, set once per class. Expected feed, share and media URLs are
     * built from it.
     */
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        base = ContentServerProcess.start().baseUrl;
    }

    /** Launches the app and selects the "Sermon" tab (mediaDetail of sermon-1.json); returns its page. */
    private static View openSermonTab() throws Exception {
        // The tab is found by its title and selected by the same index in the bar's menu, so
        // titles and menu items must keep the same order.
        MainActivity main = (MainActivity) AppDriver.launch(null);
        BottomNavigationView bar = main.findViewById(R.id.bottom_tabbar);
        int tab = AppDriver.tabTitles(main).indexOf("Sermon");
        bar.setSelectedItemId(bar.getMenu().getItem(tab).getItemId());
        // The tab is ready once its page shows the sermon's title.
        assertTrue(AppDriver.pump(() -> AppDriver.selectedTabTexts(main).contains("Hope for Today"), 10000));
        return main.getNavigator().fragmentAt(tab, false).getView();
    }

    private static List<DownloadState> recordStates(String id) {
        // The list is filled by the listener as updates arrive, so callers poll it while pumping.
        List<DownloadState> states = new ArrayList<>();
        PlaylistLibrary.addListener(new PlaylistLibrary.Listener() {
            @Override
            public void onItemUpdated(PlaylistItem item) {
                // Updates for other ids are ignored. Repeats for the same id are kept, so an exact
                // sequence can be asserted.
                if (id.equals(item.id)) states.add(item.downloadState);
            }

            @Override
            public void onLibraryChanged() {
            }
        });
        return states;
    }

    private static int iconOf(View page) {
        ImageView icon = page.findViewById(R.id.detail_play_audio_icon_download);
        // `getCreatedFromResId` gives the drawable resource the background was inflated from,
        // which can be compared to `R.drawable` ids.
        return shadowOf(icon.getBackground()).getCreatedFromResId();
    }

    @Test
    public void theSermonTabShowsTheItemsTextsAndButtons() throws Exception {
        View page = openSermonTab();
        MainActivity main = (MainActivity) page.getContext();
        // Parses the same JSON file the server serves, so the expected title, subtitle and extra
        // subtitles follow the stub.
        JsonObject sermon = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/server/content/apps/VP6NFC/media/sermon-1.json")))).getAsJsonObject();

        List<String> texts = AppDriver.selectedTabTexts(main);
        assertTrue(texts.contains(sermon.get("title").getAsString()) && texts.contains(sermon.get("subtitle").getAsString()));
        sermon.getAsJsonArray("extraSubtitles").forEach(extra -> assertTrue(texts.contains(extra.getAsString())));
        // Only the start of the description is matched, so the shown text may go on past this
        // sentence.
        assertTrue(texts.stream().anyMatch(text -> text.startsWith("A short sample sermon with one second of audio.")));
        assertTrue(texts.containsAll(List.of("Listen", "More sermons", "Youth Ministry app")));
        assertEquals("Sermon", ((TextView) main.findViewById(R.id.actionbar_title)).getText().toString());

        GridLayout pre = page.findViewById(R.id.detail_pre_buttons);
        // The second cell of the grid above the main content is expected to open the "list"
        // handler for the app's list feed.
        pre.getChildAt(1).performClick();
        NavigationHandler opened = ((FragmentHostActivity) AppDriver.startNext()).getNavigationHandler();
        assertEquals("list", opened.getHandlerName());
        assertEquals(base + "apps/VP6NFC/feeds/list.json", String.valueOf(opened.feedUri));
    }

    @Test
    public void theDownloadCapSavesTheSermonToAppStorageAndThenOpensTheDownloadsScreen() throws Exception {
        View page = openSermonTab();
        List<DownloadState> states = recordStates("sermon-1");
        View cap = page.findViewById(R.id.detail_play_audio_button_action_cap);
        // Before any click, the cap shows the plain download icon.
        assertEquals(R.drawable.icon_button_download, iconOf(page));

        cap.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FullscreenDialog);
        // The icon switches to "downloading" as soon as the click has shown the dialog, before the
        // download finishes.
        assertEquals(R.drawable.icon_button_downloading_mediadetail, iconOf(page));
        assertTrue(AppDriver.pump(() -> states.contains(DownloadState.DOWNLOAD_COMPLETE), 10000));

        // Exactly three updates in this order: pending, in progress, complete, with none repeated
        // or skipped.
        assertEquals(List.of(DownloadState.DOWNLOAD_PENDING, DownloadState.DOWNLOAD_IN_PROGRESS, DownloadState.DOWNLOAD_COMPLETE), states);
        assertEquals(R.drawable.icon_button_downloaded_mediadetail, iconOf(page));
        File file = new File(PlaylistLibrary.getItem("sermon-1").localFile);
        // The saved file must lie under the app's files directory and match the served WAV byte
        // for byte.
        assertTrue(file.getPath().startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/content/media/sample.wav")), Files.readAllBytes(file.toPath()));

        // A second click on a downloaded item must show no new dialog, so the latest dialog stays
        // the same object. The click opens the downloads screen instead.
        Dialog flight = ShadowDialog.getLatestDialog();
        cap.performClick();
        assertSame(flight, ShadowDialog.getLatestDialog());
        Activity downloads = AppDriver.startNext();
        // Each row lists its item as title and author separated by " | ", and the screen is titled
        // "Downloads".
        assertTrue(AppDriver.pump(() -> AppDriver.describe(downloads).contains("Hope for Today | Pastor Ann Lee"), 5000));
        assertTrue(AppDriver.describe(downloads).contains("title: Downloads"));
    }

    @Test
    public void theShareActionOffersTheItemsLink() throws Exception {
        // Registers an app that accepts plain-text `ACTION_SEND`, so the share submenu has a
        // target to pick.
        ComponentName target = new ComponentName("org.example.messages", "org.example.messages.ShareActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(target);
        packages.addIntentFilterForActivity(target, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        View page = openSermonTab();
        ActionMenuView share = page.findViewById(R.id.detail_share_action_menu_view);
        assertTrue(share.isShown());

        Menu menu = share.getMenu();
        // Triggering the share item fills its submenu with targets, and then its first target is
        // picked.
        menu.performIdentifierAction(R.id.menuitem_share, 0);
        SubMenu targets = menu.findItem(R.id.menuitem_share).getSubMenu();
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(target, sent.getComponent());
        // The shared text must carry the URL of the item's JSON on the server.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(base + "apps/VP6NFC/media/sermon-1.json"));
    }

    @Test
    public void aFailedDownloadReturnsToDownloadableAndALostFileIsDownloadableAgain() throws Exception {
        Activity main = AppDriver.launch(null);
        // The server is expected to have no file at this path, so the download fails.
        PlaylistItem missing = item("missing", base + "media/missing.wav");
        List<DownloadState> states = recordStates("missing");
        assertTrue(PlaylistLibrary.downloadItem(missing));
        assertTrue(AppDriver.pump(() -> states.contains(DownloadState.ONLINE_FILE), 10000));
        // After a failed download the item goes back to `ONLINE_FILE`, and no partial file is left
        // under `media/` in the files directory.
        assertEquals(List.of(DownloadState.DOWNLOAD_PENDING, DownloadState.DOWNLOAD_IN_PROGRESS, DownloadState.ONLINE_FILE), states);
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "media/missing.wav").exists());

        PlaylistItem kept = item("kept", base + "media/sample.wav");
        List<DownloadState> keptStates = recordStates("kept");
        // `downloadItem` returns true when it queues the item. It returns false when the same item
        // is already queued, as here, or already downloaded, as three lines on.
        assertTrue(PlaylistLibrary.downloadItem(kept));
        assertFalse(PlaylistLibrary.downloadItem(kept));
        assertTrue(AppDriver.pump(() -> keptStates.contains(DownloadState.DOWNLOAD_COMPLETE), 10000));
        assertFalse(PlaylistLibrary.downloadItem(PlaylistLibrary.getItem("kept")));
        NavigationHandler.navigate("mediaDownloads", (String) null, main);
        Activity downloads = AppDriver.startNext();
        // The downloads screen's description ends with the kept item's row followed by the screen
        // title.
        assertTrue(AppDriver.pump(() -> AppDriver.describe(downloads).endsWith("shows: kept | Downloads"), 5000));
        PlaylistItem notDownloadable = item("stream", base + "media/sample.wav");
        // An item marked not downloadable is refused even though its URL works.
        notDownloadable.downloadable = false;
        assertFalse(PlaylistLibrary.downloadItem(notDownloadable));

        // Deleting the saved file and then checking downloads again must reset the item to
        // `ONLINE_FILE`, so it can be downloaded again.
        assertTrue(new File(PlaylistLibrary.getItem("kept").localFile).delete());
        PlaylistLibrary.checkAndMigrateMediaDownloads(RuntimeEnvironment.getApplication());
        assertEquals(DownloadState.ONLINE_FILE, PlaylistLibrary.getItem("kept").downloadState);
    }

    @Test
    public void buttonGridsAlternateLeftAndRightOverShownButtonsOnly() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        // Opens the detail screen for a second stub whose buttons include some that are not shown.
        NavigationHandler.navigate("mediaDetail", base + "apps/VP6NFC/media/sermon-buttons.json", main);
        Activity detail = AppDriver.startNext();
        assertTrue(AppDriver.pump(() -> AppDriver.describe(detail).contains("Prayer Night"), 10000));

        GridLayout pre = detail.findViewById(R.id.detail_pre_buttons);
        List<String> cells = new ArrayList<>();
        // The left edge of the second cell marks the right-hand column. Any cell starting left of
        // it is tagged "<", and any other is tagged ">".
        int right = pre.getChildAt(1).getLeft();
        for (int i = 0; i < pre.getChildCount(); i++) {
            View cell = pre.getChildAt(i);
            List<String> texts = new ArrayList<>();
            AppDriver.collectTexts(cell, texts);
            cells.add(String.join("", texts) + (cell.getLeft() < right ? " <" : " >"));
        }
        // A positive left edge proves the grid really has two columns, not one stacked column.
        assertTrue(right > 0);
        // Four shown buttons fill the grid alternately left and right, with no gaps left by
        // buttons that are not shown.
        assertEquals(List.of("Listen <", "Prayer requests >", "Events <", "Photos >"), cells);
        // This item has no download cap, and its grid below the main content has no cells.
        assertNull(detail.findViewById(R.id.detail_play_audio_button_action_cap));
        assertEquals(0, ((GridLayout) detail.findViewById(R.id.detail_post_buttons)).getChildCount());
    }

    @Test
    public void playlistsCompareByItemIdentityAndOrder() {
        PlaylistItem a = item("a", "https://example.org/a.mp3");
        PlaylistItem b = item("b", "https://example.org/b.mp3");
        PlaylistItem downloadedA = item("a", "file:///data/a.mp3");
        downloadedA.downloadState = DownloadState.DOWNLOAD_COMPLETE;

        // Items match by id and position, so a downloaded copy of "a" with another URL still
        // compares equal.
        assertTrue(PlaylistUtil.comparePlaylist(List.of(a, b), List.of(downloadedA, b)));
        // The same items in a different order do not match.
        assertFalse(PlaylistUtil.comparePlaylist(List.of(a, b), List.of(b, a)));
        assertFalse(PlaylistUtil.comparePlaylist(List.of(a), List.of(a, b)));
        // One null list against a non-null list is unequal, while two null lists count as equal.
        assertFalse(PlaylistUtil.comparePlaylist(List.of(a), null));
        assertTrue(PlaylistUtil.comparePlaylist(null, null));
        // An empty item has no id, so it does not match "a".
        assertFalse(a.matches(new PlaylistItem()));
    }

    /**
     * Builds a downloadable item whose title equals its id.
     */
    private static PlaylistItem item(String id, String audioUrl) {
        PlaylistItem item = new PlaylistItem();
        item.id = id;
        item.title = id;
        item.audioUrl = audioUrl;
        item.downloadable = true;
        return item;
    }
}

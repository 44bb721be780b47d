package com.lanmetra.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.MediaPlayer;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (tools/start): launches the app under Robolectric against the content server that
 * tools/start runs, then prints what the screen shows and the popups shown over it. -Dapp.uri=... is the
 * launching intent's data; -Dapp.tap="A,B" taps, in turn, the bottom tab or the shown text A, then B, on
 * the popups or the newest screen, printing each screen it opens and the media player's state ("menu" opens
 * the side menu and prints it; "stop-server" stops tools/start's content server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp") // a tall phone, so every sample row is on screen to tap
public class AppStart {
    @Test
    public void start() throws Exception {
        // The device's media decoder: every source plays for a minute (ShadowMediaPlayer is the device here).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        // An empty or unset app.uri launches with no intent data (null) rather than parsing an
        // empty Uri.
        String uri = System.getProperty("app.uri", "");
        Activity activity = AppDriver.launch(uri.isEmpty() ? null : Uri.parse(uri));
        System.out.println("=== screen ===\n" + (activity == null ? "(no activity started)" : AppDriver.describe(activity)));
        // The condition never holds, so this spends the full 2000 ms letting queued work run
        // before the popups are read.
        AppDriver.pump(() -> false, 2000);
        // ShadowDialog keeps every dialog shown so far, including dismissed ones, so only those
        // still showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            List<String> texts = new ArrayList<>();
            AppDriver.collectTexts(dialog.getWindow().getDecorView(), texts);
            ImageView image = dialog.findViewById(R.id.showcase_image);
            boolean hasImage = image != null && image.isShown() && image.getDrawable() != null;
            System.out.println("=== popup ===\nimage: " + (hasImage ? "shown" : "none") + "\nshows: " + String.join(" | ", texts));
        }
        // Screens the launch itself asked for are started and printed before any tap; the launched
        // activity stays current when there are none.
        activity = printOpened(activity);
        // An unset app.tap splits to one empty entry, and "A,,B" gives an empty one between; both
        // are skipped, as is every tap once no activity started.
        for (String tap : System.getProperty("app.tap", "").split(",")) {
            if (tap.isEmpty() || activity == null) continue;
            if (tap.equals("stop-server")) { // the content server that tools/start runs goes away
                ProcessHandle.of(Long.getLong("server.pid", -1)).ifPresent(ProcessHandle::destroy);
                System.out.println("=== content server stopped ===");
                continue;
            }
            // On a screen that is not a BaseActivity, "menu" is not special and falls through to a
            // text tap.
            if (tap.equals("menu") && activity instanceof BaseActivity) { // the toolbar's side menu button
                BaseActivity screen = (BaseActivity) activity;
                screen.findViewById(R.id.app_menu_button).performClick();
                AppDriver.settle(screen);
                AppDriver.pump(() -> false, 1500);
                List<String> texts = new ArrayList<>();
                AppDriver.collectTexts(screen.getAppMenu().getMenuView(), texts);
                System.out.println("=== menu " + (screen.isAppMenuOpen() ? "open" : "closed") + " ===\ncolour: "
                        + AppDriver.backgroundColor(screen.getAppMenu().getMenuView()) + "\nshows: " + String.join(" | ", texts));
                continue;
            }
            System.out.println("=== tap \"" + tap + "\" ===");
            if (!tap(activity, tap)) {
                System.out.println("(nothing shows \"" + tap + "\")");
                continue;
            }
            AppDriver.pump(() -> false, 1500);
            // Null means the tap started no new screen (a tab switch or a popup), so the current
            // screen is printed again in its new state.
            Activity opened = printOpened(null);
            if (opened == null) {
                System.out.println(AppDriver.describe(activity));
            } else {
                activity = opened;
            }
        }
        // The person leaves the app for a second and comes back (what BaseActivity's onStop and onStart
        // report): the resumed session queues the device status, and queued uploads go out 30 s after
        // the app started.
        TheChurchApp.onSessionPause();
        // A real second of wall-clock time passes here; the paused main looper does not advance
        // it.
        Thread.sleep(1000);
        TheChurchApp.onSessionResume(activity);
        // Moves the main looper's clock past the 30 s delay so the queued uploads are sent, then
        // gives them time to reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppDriver.pump(() -> false, 1500);
    }

    /** Starts and prints each screen the app asked for; returns the last, or the given one when none. */
    private static Activity printOpened(Activity last) throws Exception {
        // Each started screen becomes the new last, so the newest one is returned.
        for (Activity next; (next = AppDriver.startNext()) != null; last = next) {
            AppDriver.pump(() -> false, 1500);
            System.out.println("=== opened ===\n" + AppDriver.describe(next));
        }
        MediaPlayer player = MediaPlayer.getInstance();
        if (player.getCurrentItem() != null) {
            // The index is zero-based and printed one-based: index 0 in a playlist of 3 prints
            // "item 1 of 3".
            System.out.println("player: " + player.getState() + ", item " + (player.getCurrentIndex() + 1) + " of "
                    + player.getPlaylist().size() + " \"" + player.getCurrentItem().title + "\"");
        }
        return last;
    }

    private static boolean tap(Activity activity, String text) {
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_tabbar);
        Menu menu = tabs == null ? null : tabs.getMenu();
        // Tab titles are checked first, so a tab wins over the same text on a popup or the screen.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (text.contentEquals(menu.getItem(i).getTitle())) {
                tabs.setSelectedItemId(menu.getItem(i).getItemId());
                return true;
            }
        }
        List<Dialog> popups = ShadowDialog.getShownDialogs();
        // Shown dialogs are listed oldest first, so walking backwards tries the topmost popup
        // first.
        for (int i = popups.size() - 1; i >= 0; i--) { // the popups over the screen first, newest on top
            if (popups.get(i).isShowing() && AppDriver.tap(popups.get(i).getWindow().getDecorView(), text)) return true;
        }
        return AppDriver.tap(activity.getWindow().getDecorView(), text);
    }
}

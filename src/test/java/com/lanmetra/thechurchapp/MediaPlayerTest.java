/*
 * Robolectric tests of the app's media player singleton and its full-screen player screen.
 * `android.media.MediaPlayer` is shadowed, and each test registers `MediaInfo` (duration and
 * preparation delay in ms) either for every source or for one exact source. `play` starts a
 * playlist the way the detail screen does, builds the player activity from the recorded intent
 * with window focus, and waits for `Started`. The player is one instance shared by all tests, so a
 * test resets playback speed when it depends on it. The last test clears that instance by
 * reflection.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.ReactRootView;
import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.media.MediaPlayer;
import com.lanmetra.thechurchapp.media.PlaylistSheet;
import com.lanmetra.thechurchapp.media.SpeedSheet;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.widgets.LiveBadge;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** android.media.MediaPlayer is a ShadowMediaPlayer here: a MediaInfo makes a source playable. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    /**
     * URL of the WAV file on the stub server, built once the server has started.
     */
    private static String sample;

    @BeforeClass
    public static void startServer() throws Exception {
        sample = ContentServerProcess.start().baseUrl + "media/sample.wav";
    }

    private static PlaylistItem item(String id, String title, String audioUrl, String videoUrl) {
        PlaylistItem item = new PlaylistItem();
        item.id = id;
        item.title = title;
        item.audioUrl = audioUrl;
        item.videoUrl = videoUrl;
        item.downloadable = true;
        return item;
    }

    /** Plays the items as the detail screen does; the player screen, focused, once playback started. */
    private static Activity play(List<PlaylistItem> items, boolean video) throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        MediaPlayer player = MediaPlayer.getInstance();
        // With autoplay on, playback starts as soon as the shadow player finishes preparing,
        // without a tap.
        player.autoPlay = true;
        player.playPlaylist(items, 0, video);
        player.showPlayerFor(main);
        // `showPlayerFor` only records the start intent, so the screen is built from it here.
        // Window focus is given because the player screen is expected to be focused.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(FullscreenFragmentActivity.class, next).setup().windowFocusChanged(true).get();
        assertTrue(AppDriver.pump(() -> player.getState() == PlaybackState.Started, 5000));
        return screen;
    }

    /**
     * Only direct children are searched, and the first child of the given type is returned. An
     * `AssertionError` is thrown if there is none.
     */
    private static <T extends View> T child(Activity screen, int parentId, Class<T> type) {
        ViewGroup parent = screen.findViewById(parentId);
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) return type.cast(parent.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static boolean controlsShown(Activity screen) {
        // `isShown` also checks ancestors, so both control bars must really be visible for this to
        // be true.
        return screen.findViewById(R.id.top_controls).isShown() && screen.findViewById(R.id.bottom_controls).isShown();
    }

    private static ListView openSpeedSheet(Activity screen) {
        // The one `Button` among the bottom controls is the speed button, and its text shows the
        // current speed.
        child(screen, R.id.bottom_controls, Button.class).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof SpeedSheet && sheet.isShowing());
        ListView list = sheet.findViewById(android.R.id.list);
        // Rows are laid out asynchronously, so this waits until the list has at least one child
        // before returning.
        assertTrue(AppDriver.pump(() -> list.getChildCount() > 0, 2000));
        return list;
    }

    /** What a drag of the slider to this step reports. */
    private static void drag(SeekBar slider, int progress) {
        // `setProgress` alone does not flag the change as coming from the user, so the listener is
        // also called directly with `fromUser` true.
        slider.setProgress(progress);
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, progress, true);
    }

    @Test
    public void twoDownloadsPlayPauseAndMoveToTheNextItem() throws Exception {
        // Two-second items, so the playlist plays through within the pump limits.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 100));
        MainActivity main = (MainActivity) AppDriver.launch(null);
        PlaylistLibrary.downloadItem(item("sermon-1", "Hope for Today", sample, null));
        PlaylistLibrary.downloadItem(item("sermon-2", "Walking in Faith", sample, null));
        // Both downloads must have finished before the downloads screen can list two rows.
        assertTrue(AppDriver.pump(() -> PlaylistLibrary.getDownloadedFile(PlaylistLibrary.getItem("sermon-1")) != null
                && PlaylistLibrary.getDownloadedFile(PlaylistLibrary.getItem("sermon-2")) != null, 10000));
        NavigationHandler.navigate("mediaDownloads", null, main);
        Activity downloads = AppDriver.startNext();
        RecyclerView rows = downloads.findViewById(R.id.recycler_view);
        assertTrue(AppDriver.pump(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2, 5000));

        rows.getChildAt(0).performClick();
        Activity screen = AppDriver.startNext();
        MediaPlayer player = MediaPlayer.getInstance();
        assertTrue(AppDriver.pump(() -> player.getState() == PlaybackState.Started, 5000));
        assertEquals(0, player.getCurrentIndex());
        // Playing from the downloads screen uses the saved local file, so the URL has the `file:`
        // scheme.
        assertTrue(player.getCurrentItem().audioUrl.startsWith("file:"));
        String first = player.getCurrentItem().title;
        List<String> texts = new ArrayList<>();
        AppDriver.collectTexts(screen.getWindow().getDecorView(), texts);
        assertTrue(texts.contains(first));

        ImageButton playPause = child(screen, R.id.bottom_controls, ImageButton.class);
        // While paused, the position must not move during a 500 pump.
        playPause.performClick();
        assertEquals(PlaybackState.Paused, player.getState());
        int position = player.getPositionMsec();
        AppDriver.pump(() -> false, 500);
        assertEquals(position, player.getPositionMsec());
        playPause.performClick();
        assertEquals(PlaybackState.Started, player.getState());

        // When the first item ends, the player moves to index 1 and keeps playing.
        assertTrue(AppDriver.pump(() -> player.getCurrentIndex() == 1 && player.getState() == PlaybackState.Started, 5000));
        assertNotEquals(first, player.getCurrentItem().title);
        // After the last item the player stays on index 1 in `Completed`, without wrapping to the
        // first item.
        assertTrue(AppDriver.pump(() -> player.getState() == PlaybackState.Completed, 5000));
        assertEquals(1, player.getCurrentIndex());
    }

    @Test
    public void theSpeedSheetsSliderSetsOneAndAHalfTimes() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 100));
        // The shared player may keep a speed from an earlier test, so it is reset to 1 first.
        MediaPlayer.getInstance().setPlaybackSpeed(1f);
        Activity screen = play(List.of(item("sermon-1", "Hope for Today", sample, null)), false);
        View row = openSpeedSheet(screen).getChildAt(0);

        // Slider step 10 gives 0.5 + 10 × 0.1 = 1.5. The row's label and the speed button both
        // show "1.5x".
        drag(row.findViewById(R.id.seek), 10);
        assertEquals(1.5f, MediaPlayer.getInstance().getPlaybackSpeed(), 0.001f);
        assertEquals("1.5x", ((TextView) row.findViewById(R.id.indicator_text)).getText().toString());
        assertEquals("1.5x", child(screen, R.id.bottom_controls, Button.class).getText().toString());
    }

    @Test
    public void thePlaylistSheetListsBothItemsAndATapPlaysTheOther() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 100));
        Activity screen = play(List.of(item("sermon-1", "Hope for Today", sample, null),
                item("sermon-2", "Walking in Faith", sample, null)), false);
        screen.findViewById(R.id.media_playlist_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof PlaylistSheet && sheet.isShowing());

        ListView list = sheet.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row is built for each position, so every title is read whether or not that
            // row is laid out.
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.row_track_title)).getText().toString());
        }
        assertEquals(List.of("Hope for Today", "Walking in Faith"), titles);

        // Clicking position 1 must switch playback to the second item.
        list.performItemClick(adapter.getView(1, null, list), 1, adapter.getItemId(1));
        MediaPlayer player = MediaPlayer.getInstance();
        assertTrue(AppDriver.pump(() -> player.getState() == PlaybackState.Started, 5000));
        assertEquals(1, player.getCurrentIndex());
        assertEquals("Walking in Faith", player.getCurrentItem().title);
    }

    @Test
    public void theOverlayHidesTheControlsWhileVideoPlaysAndATapShowsThem() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 100));
        // A video-only item with no audio URL, played in video mode.
        Activity screen = play(List.of(item("video-1", "Video Night", null, "https://media.example.org/video-night.mp4")), true);
        assertTrue(controlsShown(screen));
        // In video mode the controls hide by themselves within 6000 of the start.
        assertTrue(AppDriver.pump(() -> !controlsShown(screen), 6000));
        ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().performClick();
        assertTrue(controlsShown(screen));
    }

    @Test
    public void theLiveBadgeSeeksToLive() throws Exception {
        String stream = "https://media.example.org/live.m3u8";
        // A duration of -1 makes the source play as a live stream, which hides the seek bar and
        // shows the live badge.
        MediaInfo live = new MediaInfo(-1, 100);
        live.scheduleInfoAtOffset(3_600_000, android.media.MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), live);
        Activity screen = play(List.of(item("live", "Sunday Live", stream, null)), false);
        MediaPlayer player = MediaPlayer.getInstance();
        LiveBadge badge = child(screen, R.id.bottom_controls, LiveBadge.class);
        assertTrue(player.isLiveStream() && badge.isShown());
        assertFalse(child(screen, R.id.bottom_controls, SeekBar.class).isShown());

        // The badge is removed and added back at its own index, so it is detached and attached
        // again without changing its place among the controls.
        ViewGroup controls = (ViewGroup) badge.getParent();
        int at = controls.indexOfChild(badge);
        controls.removeView(badge);
        controls.addView(badge, at);
        AppDriver.pump(() -> false, 2000);
        // After some playback the player is paused, and the position at that moment is recorded.
        child(screen, R.id.bottom_controls, ImageButton.class).performClick();
        int behind = player.getPositionMsec();
        badge.findViewById(R.id.button).performClick();
        assertTrue(AppDriver.pump(() -> player.getState() == PlaybackState.Started, 5000));
        // Tapping the badge must resume playback, after which the reported position is below the
        // one recorded at the pause.
        assertTrue(player.getPositionMsec() < behind);
    }

    @Test
    public void aPlaylistHandlersPropsReachThePlayerOverlay() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 100));
        Activity first = play(List.of(item("a", "Hope for Today", sample, null)), false);
        // Builds a one-entry handler list from JSON with a `playlist` handler whose `url` is the
        // sample, then navigates with it from the player screen.
        NavigationHandler.navigate((NavigationHandler) ActionHandler.CreateHandler("[{\"handler\":\"playlist\",\"url\":\"" + sample + "\"}]"), first);
        ReactRootView overlay = ReactScreensTest.reactRoot(AppDriver.startNext());
        // The handler opens a React screen running the `PlayerOverlay` module, with the handler's
        // `url` passed as an app property.
        assertEquals("PlayerOverlay", overlay.getJSModuleName());
        assertEquals(sample, overlay.getAppProperties().getString("url"));
    }

    @Test
    public void speedAndSliderProgressMapBothWays() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 100));
        Activity screen = play(List.of(item("sermon-1", "Hope for Today", sample, null)), false);
        ListView list = openSpeedSheet(screen);
        MediaPlayer player = MediaPlayer.getInstance();
        // Speed maps to slider step as (speed − 0.5) / 0.1, clamped to 0..15. So 1.5 → 10 and 1 →
        // 5, while 2.5 would give 20 and clamps to 15, and 0.3 would give −2 and clamps to 0.
        float[][] speedToProgress = {{2.5f, 15}, {0.3f, 0}, {1.5f, 10}, {1f, 5}};
        for (float[] pair : speedToProgress) {
            player.setPlaybackSpeed(pair[0]);
            // A fresh row is built after each change, so it reflects the speed just set.
            View row = list.getAdapter().getView(0, null, list);
            assertEquals((int) pair[1], ((SeekBar) row.findViewById(R.id.seek)).getProgress());
            // The reset button shows only when the speed is not 1.
            assertEquals(pair[0] != 1f, row.findViewById(R.id.reset).getVisibility() == View.VISIBLE);
        }
        SeekBar slider = list.getChildAt(0).findViewById(R.id.seek);
        // The other direction is speed = 0.5 + step × 0.1: step 0 → 0.5, step 15 → 2.0, step 7 →
        // 1.2.
        float[][] progressToSpeed = {{0, 0.5f}, {15, 2f}, {7, 1.2f}};
        for (float[] pair : progressToSpeed) {
            drag(slider, (int) pair[0]);
            assertEquals(pair[1], player.getPlaybackSpeed(), 0.001f);
        }
    }

    @Test
    public void controlsStayForAudioAndReturnOnBufferingOrError() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 100));
        Activity audio = play(List.of(item("sermon-1", "Hope for Today", sample, null)), false);
        // For audio the controls must still be shown after 4500, past the point where video
        // controls hide.
        AppDriver.pump(() -> false, 4500);
        assertTrue(controlsShown(audio));

        String buffering = "https://media.example.org/buffering.mp4";
        MediaInfo underrun = new MediaInfo(60000, 100);
        // Playback stalls 6000 into the source and stays stalled for 4000.
        underrun.scheduleBufferUnderrunAtOffset(6000, 4000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(buffering), underrun);
        String failing = "https://media.example.org/failing.mp4";
        MediaInfo error = new MediaInfo(60000, 100);
        // The same source, but an error is raised 6000 in.
        error.scheduleErrorAtOffset(6000, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(failing), error);
        MediaPlayer player = MediaPlayer.getInstance();
        for (String video : List.of(buffering, failing)) {
            Activity screen = play(List.of(item("video", "Video Night", null, video)), true);
            // For each video the controls first hide, then must come back within 4000 of hiding,
            // whether the cause is buffering or an error.
            assertTrue(AppDriver.pump(() -> !controlsShown(screen), 6000));
            assertTrue(AppDriver.pump(() -> controlsShown(screen), 4000));
            assertTrue(player.isBuffering() || player.getState() == PlaybackState.Error);
        }

    }

    @Test
    public void thePlayerScreenClosesWhenNothingIsLoaded() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        // Reflection sets the static `instance` field to null, dropping the player that earlier
        // tests loaded. The player reached afterwards has nothing loaded.
        Field instance = MediaPlayer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MediaPlayer.getInstance().showPlayerFor(main);
        // With nothing to play, the started player screen must already be finishing.
        assertTrue(AppDriver.startNext().isFinishing());
    }
}

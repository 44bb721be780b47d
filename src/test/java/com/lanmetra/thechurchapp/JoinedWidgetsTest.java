/*
 * Robolectric tests for two composed widgets. Kit buttons are inflated from two layouts and
 * checked for size, color and font. A reader post screen is reached through the app's "Search"
 * showcase dialog, then its looping image pager and its lifecycle-bound web view are checked. The
 * content server starts once per class before any test. `openReaderPost` does the launch, the
 * dialog click and the activity setup that both reader tests depend on.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.thechurchapp.handlers.reader.ReaderPostActivity;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.widgets.KitButton;
import com.lanmetra.widgets.LifecycleWebView;
import com.lanmetra.widgets.dotViewPager.InfiniteViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import pager.InfiniteAdapter;

@RunWith(RobolectricTestRunner.class)
public class JoinedWidgetsTest {
    /**
     * Runs once before every test in the class, because launching the app reads its content from
     * this server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ContentServerProcess.start();
    }

    @Test
    public void kitButtonsTakeTheirLookFromTheKitAttributes() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        // Each row holds a layout id, the expected frame height in dp and the expected text size
        // in sp. For example, `showcase_button` should give a 54 dp frame with 17 sp text.
        for (int[] layout : new int[][] {{R.layout.showcase_button, 54, 17}, {R.layout.showcase_button_prompt, 44, 15}}) {
            KitButton button = (KitButton) inflater.inflate(layout[0], null);
            TextView text = button.findViewById(R.id.kit_button_text);
            // Layout params hold pixels, so the dp value goes through `dpToPx` before the
            // comparison.
            assertEquals(ViewHelper.dpToPx(layout[1]), button.findViewById(R.id.kit_button_frame).getLayoutParams().height);
            assertEquals(ContextCompat.getColor(button.getContext(), R.color.overlay_text), text.getCurrentTextColor());
            // `applyDimension` returns a float pixel size and the view may round its own, so half
            // a pixel of difference is allowed.
            assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, layout[2], button.getResources().getDisplayMetrics()), text.getTextSize(), 0.5f);
            assertEquals(Typeface.create("sans-serif-medium", Typeface.NORMAL), text.getTypeface());
        }
    }

    /** Opens the reader post through the sample setup's one-item showcase. */
    private static ActivityController<ReaderPostActivity> openReaderPost() throws Exception {
        AppDriver.launch(null);
        // A one-element array lets the polling lambda store the dialog it finds, since a captured
        // local must be effectively final.
        Dialog[] search = new Dialog[1];
        // Pumps until a showing dialog has a showcase title reading "Search", failing after the
        // 10000 limit. The null check on the title view comes before the cast so other dialogs are
        // skipped, not cast.
        assertTrue(AppDriver.pump(() -> (search[0] = ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && dialog.findViewById(R.id.showcase_title) != null
                && "Search".equals(((TextView) dialog.findViewById(R.id.showcase_title)).getText().toString())).findFirst().orElse(null)) != null, 10000));
        ((ViewGroup) search[0].findViewById(R.id.showcase_buttons)).getChildAt(0).performClick();
        // The click only records an intent on the shadow application, so the reader activity must
        // be built from that recorded intent by hand.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // `setup()` drives the activity through create, start and resume, which the web view test
        // relies on when it checks `wasOnResumeCalled`.
        ActivityController<ReaderPostActivity> controller = Robolectric.buildActivity(ReaderPostActivity.class, next).setup();
        InfiniteViewPager pager = controller.get().findViewById(R.id.reader_images);
        // The pager becomes usable only once it is shown and has an adapter, so the helper waits
        // for both.
        assertTrue(AppDriver.pump(() -> pager.isShown() && pager.getAdapter() != null, 10000));
        // A condition that never holds just lets pending work run for 300 before the caller
        // inspects the screen. The result is ignored.
        AppDriver.pump(() -> false, 300);
        return controller;
    }

    @Test
    public void theReaderPostsPagerLoopsItsImagesAndMapsPositionsBothWays() throws Exception {
        ReaderPostActivity reader = openReaderPost().get();
        InfiniteViewPager pager = reader.findViewById(R.id.reader_images);
        // The adapter reports its real item count of 3, separate from the positions the pager
        // itself uses.
        assertEquals(3, ((InfiniteAdapter) pager.getAdapter()).getRealCount());
        assertEquals(0, pager.getCurrentItem());
        List<Integer> selected = new ArrayList<>();
        // Records the raw positions the pager reports, to compare against the mapped
        // `getCurrentItem` values below.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        // With 3 real items, asking for 4 lands on real item 1, since 4 mod 3 = 1. The listener
        // instead sees 304: the raw position is offset by 300, and 304 mod 3 = 1.
        pager.setCurrentItem(4);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
        // The raw positions 304 and 302 map back to 1 and 2, showing the mapping works in both
        // directions.
        assertEquals(List.of(304, 302), selected);
        assertEquals(0, reader.findViewById(R.id.fragment_container).getTop());
    }

    @Test
    public void theReaderPostsWebViewPausesWithItsActivity() throws Exception {
        ActivityController<ReaderPostActivity> controller = openReaderPost();
        LifecycleWebView body = controller.get().findViewById(R.id.reader_body);
        ShadowWebView web = shadowOf(body);
        // The body is loaded as HTML data with a base URL, so the last such load must carry the
        // post's welcome text.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Welcome to Valley Family Church"));
        assertTrue(web.wasOnResumeCalled());
        assertFalse(web.wasOnPauseCalled());
        // Pausing the activity alone must reach the web view's `onPause`, so the view follows its
        // host's lifecycle.
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
    }
}

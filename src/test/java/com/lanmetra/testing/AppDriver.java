package com.lanmetra.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.react.ReactRootView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android would (launcher intent to SplashActivity) and reads what its screens show. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Launches SplashActivity, with the URI as the intent's data when given (https links to the platform host reach the content server: PlatformHost), and starts what it starts. */
    public static Activity launch(Uri data) throws Exception {
        // Routing is set up before any activity is built, so the first requests already go through
        // it.
        PlatformHost.route();
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        launcher.setData(data);
        // setup() takes the splash through create, start and resume. The activity it asks to start
        // is then read by startNext.
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Activity activity = startNext();
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            // Waits up to 15000 ms for MainActivity to report it is initialised. It then runs a
            // full 500 ms more for work posted after that.
            pump(main::getInitialized, 15000);
            pump(() -> false, 500);
        }
        return activity;
    }

    /** Builds and shows the next activity that the app asked to start, or null when none. */
    @SuppressWarnings("unchecked")
    public static Activity startNext() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return null;
        if (next.getComponent() == null) { // another app's screen (browser, share sheet, phone)
            System.out.println("=== opened outside the app ===\n" + next.getAction() + " " + java.util.Objects.toString(next.getData(), ""));
            // Skips past outside intents to the next in-app one. Returns null once none are left.
            return startNext();
        }
        // The component's class is loaded by name and taken to be an Activity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Runs the main looper (and the fake clock) while background work answers, until done or the timeout. */
    public static boolean pump(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // idleFor advances the main looper's clock by 50 ms and runs what falls due. The sleep
            // gives background threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up with false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline, so work finished in the final round still counts.
        return done.getAsBoolean();
    }

    public static List<String> tabTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        BottomNavigationView bar = activity.findViewById(R.id.bottom_tabbar);
        Menu menu = bar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(java.util.Objects.toString(menu.getItem(i).getTitle(), ""));
        }
        return titles;
    }

    /** The texts shown by the selected tab's page. */
    public static List<String> selectedTabTexts(MainActivity activity) {
        Fragment fragment = activity.getNavigator().fragmentAt(activity.getNavigator().getSelectedPosition(), false);
        // When the selected fragment has no view, the first resumed page that has one is used
        // instead.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            // The pager resumes only the page it shows.
            if (fragment.getView() == null && page.isResumed() && page.getView() != null) fragment = page;
        }
        List<String> texts = new ArrayList<>();
        if (fragment.getView() != null) collectTexts(fragment.getView(), texts);
        return texts;
    }

    public static void collectTexts(View view, List<String> texts) {
        // A hidden view or hidden ancestor excludes the whole subtree. Empty texts are skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, so texts come in layout order.
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    /** Runs the clock while drawing the screen: DrawerLayout slides only while its decor view is drawn. */
    public static void settle(Activity activity) {
        // One 360×1200 ARGB_8888 bitmap, 1,728,000 bytes, is reused for every frame.
        Bitmap bitmap = Bitmap.createBitmap(360, 1200, Bitmap.Config.ARGB_8888);
        // 40 rounds of 20 ms advance the clock 800 ms, with a draw in each round.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    /** The shown view whose text is this one, or null. */
    public static View find(View view, String text) {
        if (!view.isShown()) return null;
        // contentEquals needs the whole text to match. The first shown match in depth-first order
        // is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps what shows the text (its nearest clickable view), as a person would; false when nothing shows it. */
    public static boolean tap(View root, String text) {
        View view = find(root, text);
        // Climbs to the nearest clickable ancestor. It stops at the root, whose parent is not a
        // View.
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view != null && view.performClick();
    }

    /** The solid colour a view's background shows, as #AARRGGBB, or "-" when it has none. */
    public static String backgroundColor(View view) {
        Drawable background = view == null ? null : view.getBackground();
        if (background instanceof ColorDrawable) return hex(((ColorDrawable) background).getColor());
        // The fill is a colour state list; its default colour is reported.
        if (background instanceof MaterialShapeDrawable && ((MaterialShapeDrawable) background).getFillColor() != null) {
            return hex(((MaterialShapeDrawable) background).getFillColor().getDefaultColor());
        }
        // Other drawables are reported by class name rather than colour.
        return background == null ? "-" : background.getClass().getSimpleName();
    }

    public static String hex(int color) {
        // Alpha is kept. Opaque red 0xFFFF0000 prints as #FFFF0000, since a negative int formats
        // as unsigned hex.
        return String.format("#%08X", color);
    }

    /** What a person sees on the main screen: activity, title, tabs, bar colours, the selected tab's texts. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("activity: " + activity.getClass().getSimpleName());
        TextView title = activity.findViewById(R.id.actionbar_title);
        out.append("\ntitle: ").append(title == null ? "" : title.getText());
        // Tab and bar lines appear only when the tab bar exists, since tabTitles needs it.
        if (activity.findViewById(R.id.bottom_tabbar) != null) {
            out.append("\ntabs: ").append(String.join(" | ", tabTitles(activity)));
            out.append("\ntop bar colour: ").append(backgroundColor(activity.findViewById(R.id.top_bar_background)))
                    .append(" / toolbar ").append(backgroundColor(activity.findViewById(R.id.main_toolbar)));
            out.append("\nbottom bar colour: ").append(backgroundColor(activity.findViewById(R.id.bottom_tabbar)));
        }
        // Only MainActivity with a navigator reports its selected tab. Other screens list every
        // text shown.
        if (activity instanceof MainActivity && ((MainActivity) activity).getNavigator() != null) {
            MainActivity main = (MainActivity) activity;
            out.append("\nselected tab: ").append(main.getNavigator().getSelectedPosition());
            out.append("\nselected tab shows: ").append(String.join(" | ", selectedTabTexts(main)));
        } else {
            List<String> texts = new ArrayList<>();
            collectTexts(activity.getWindow().getDecorView(), texts);
            out.append("\nshows: ").append(String.join(" | ", texts));
        }
        for (ReactRootView root : reactRoots(activity.getWindow().getDecorView(), new ArrayList<>())) {
            Bundle props = root.getAppProperties();
            List<String> pairs = new ArrayList<>();
            // Keys are sorted so the output is the same between runs. No props prints {}.
            for (String key : props == null ? java.util.Set.<String>of() : new java.util.TreeSet<>(props.keySet())) {
                pairs.add(key + "=" + props.get(key));
            }
            out.append("\nreact module: ").append(root.getJSModuleName()).append(" {").append(String.join(", ", pairs)).append("}");
        }
        return out.toString();
    }

    private static List<ReactRootView> reactRoots(View view, List<ReactRootView> found) {
        // Nested roots are collected too, outer before inner.
        if (view instanceof ReactRootView) found.add((ReactRootView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) reactRoots(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}

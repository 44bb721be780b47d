/*
 * Checks that images reach image views through the app's ImageLoader: home-tab row thumbnails, a
 * direct URL, a tinted local-cache key, and a raw bitmap fetch. Requests are checked in the stub
 * server's log, split into blocks at each line that starts with an upper-case method and a path.
 * Every image request must carry the app-version header. System.nanoTime() in URLs and cache keys
 * makes each one unique, so nothing cached by an earlier test is reused.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.BitmapEffects;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.cache.CacheItem;
import com.lanmetra.util.cache.LocalCache;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {
    private static ContentServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServerProcess.start();
    }

    private static boolean loaded(ImageView view) {
        // A placeholder or any other drawable type counts as not yet loaded.
        return view.getDrawable() instanceof BitmapDrawable;
    }

    /**
     * Walks the view tree depth-first and collects every view with the row-thumbnail id into the
     * given list.
     */
    private static List<ImageView> rowThumbnails(View view, List<ImageView> found) {
        if (view.getId() == R.id.row_thumbnail) found.add((ImageView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) rowThumbnails(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static String request(String received, String start) {
        int at = received.indexOf(start);
        assertTrue(start, at >= 0);
        // The lookahead split keeps each request line at the head of its block. Element 0 runs
        // from the matched start up to the next request.
        return received.substring(at).split("\n(?=[A-Z]+ /)")[0];
    }

    @Test
    public void theHomeTabsRowImagesComeThroughTheAppsDownloader() throws Exception {
        MainActivity activity = (MainActivity) AppDriver.launch(null);
        View page = activity.getNavigator().fragmentAt(activity.getNavigator().getSelectedPosition(), false).getView();
        assertTrue(AppDriver.pump(() -> {
            List<ImageView> rows = rowThumbnails(page, new ArrayList<>());
            return !rows.isEmpty() && rows.stream().allMatch(ImageLoadingTest::loaded);
        }, 10000));

        String received = server.output();
        // The red.png request is checked on its own first, so a missing request fails with its
        // name. Then every image request in the whole log is checked, compared in lower case so
        // header-name case does not matter.
        assertTrue(request(received, "GET /images/red.png").toLowerCase().contains("sap-app-version: 5.19.0"));
        for (String request : received.split("\n(?=[A-Z]+ /)")) {
            if (request.startsWith("GET /images/")) assertTrue(request, request.toLowerCase().contains("sap-app-version: 5.19.0"));
        }
    }

    @Test
    public void anImageUrlAndALocalCacheItemLoadIntoImageViews() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = "/images/orange.png?n=" + System.nanoTime();
        ImageView fromUrl = new ImageView(context);
        fromUrl.setLayoutParams(new ViewGroup.LayoutParams(64, 64));
        ImageLoader.load(server.baseUrl + path.substring(1), ImageLoader.with(context)).into(fromUrl);
        String key = "green-" + System.nanoTime();
        LocalCache.put(new CacheItem(key), Files.readAllBytes(Paths.get("stubs/server/content/images/green.png")), "\"green\"");
        ImageView fromCache = new ImageView(context);
        // Loads the cached bytes by key at size 32 with a red tint. A key with no cache item is
        // tried the same way just below.
        ImageLoader.loadTintedImage(ImageLoader.with(context), fromCache, 32, Color.RED, key);
        ImageView missing = new ImageView(context);
        ImageLoader.loadTintedImage(ImageLoader.with(context), missing, 32, Color.RED, "no-such-key");

        assertTrue(AppDriver.pump(() -> loaded(fromUrl) && loaded(fromCache), 10000));
        // An extra 300 ms gives the missing key time to load, before asserting that it never did.
        AppDriver.pump(() -> false, 300);
        assertNull(missing.getDrawable());
        // A color filter on the cached image shows that the tint was applied.
        assertNotNull(fromCache.getColorFilter());
        assertTrue(request(server.output(), "GET " + path).toLowerCase().contains("sap-app-version: 5.19.0"));
    }

    @Test
    public void aFetchedBitmapIsKeptAsAnArgbCopyThatOutlivesTheLoadersBitmap() throws Exception {
        List<Bitmap> bitmaps = new ArrayList<>();
        List<String> results = new ArrayList<>();
        // Fetches into the given list and reports through the listener. A single "loaded" without
        // "from cache" confirms a fresh network fetch.
        ImageLoader.fetchBitmap(bitmaps, server.baseUrl + "images/purple.png?n=" + System.nanoTime(), false, new ImageLoader.ImageLoadListener() {
            @Override
            public void onImageLoaded(ImageView imageView, boolean fromCache) {
                results.add("loaded" + (fromCache ? " from cache" : ""));
            }

            @Override
            public void onImageLoadFailed(ImageView imageView) {
                results.add("failed");
            }
        });
        assertTrue(AppDriver.pump(() -> !results.isEmpty(), 10000));
        assertEquals(List.of("loaded"), results);

        Bitmap loaded = bitmaps.get(0);
        // The transform yields a bitmap that stays usable after the loader's bitmap is recycled.
        // It is ARGB_8888 and 64 pixels wide.
        Bitmap kept = BitmapEffects.Transform.apply(loaded);
        loaded.recycle();
        assertFalse(kept.isRecycled());
        assertEquals(Bitmap.Config.ARGB_8888, kept.getConfig());
        assertEquals(64, kept.getWidth());
    }
}

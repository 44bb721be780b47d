/*
 * Loads a promotional showcase, either from a feed or from content already on the object, then
 * prepares its single image before signalling completion. loadData registers the handler as the
 * root instance's active showcase; with a feed, the base class loads it and FeedLoaded parses it,
 * otherwise the image step starts directly. The image comes from the local cache when a key
 * exists, else from a download, at a width set by the style. pendingResourceCount gates
 * onParseCompleted so it fires once that image work ends, whether it succeeded or failed.
 */
package com.lanmetra.widgets.showcase;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BitmapEffects;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.cache.LocalCache;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * Class for displaying a promotional popup dialog to the user.
 */
public class ShowcaseContentHandler extends ContentHandler {

    /**
     * Resolved once when the class loads, through the application context, and truncated from
     * float to int.
     */
    private static final int CONTENT_IMAGE_WIDTH_DEFAULT = (int) TheChurchApp.getAppContext().getResources().getDimension(R.dimen.showcase_image_size);
    private static final int CONTENT_IMAGE_WIDTH_PROMPT = (int) TheChurchApp.getAppContext().getResources().getDimension(R.dimen.showcase_image_size_prompt);

    /**
     * Filled from the cache or a finished download; stays null when no image is available.
     */
    public Bitmap bitmap = null;

    @Expose
    public String body = null;
    @Expose
    public ImageSet images = null;
    @Expose
    public ArrayList<ContentItem> items = null;
    @Expose
    public DisplayOptions displayOptions = null;

    private int pendingResourceCount = 0;

    public ShowcaseContentHandler() {}

    @Override
    public void FeedLoaded(String responseString, int statusCode, Map<String, String> headers, boolean fromDisk) {

        boolean rc = false;
        Exception ex = null;
        try {
            rc = parseJson(responseString);
        } catch (Exception e) {
            ex = e;
        }
        if(rc) {
            downloadPendingResources();
        } else {
            // A failed parse is reported with its exception, or with a new Exception when
            // parseJson returned false without throwing.
            FeedLoadError(ex == null ? new Exception() : ex);
        }
    }

    @Override
    public boolean loadData() {
        // Neither a feed nor any content means there is nothing to show, so loading is refused.
        if (feedUri != null || hasContent()) {
            ApplicationInstance.getRootInstance().activeShowcaseHandler = this;
            // Content without a feed skips the network and goes straight to image preparation.
            if (feedUri == null && hasContent()) {
                downloadPendingResources();
                return true;
            }
            return super.loadData();
        } else {
            return false;
        }
    }


    public ShowcaseStyle getStyle() {
        // Example: two or more items give PROMPT; one item, none or a null list give DEFAULT.
        return items != null && items.size() > 1 ? ShowcaseStyle.PROMPT : ShowcaseStyle.DEFAULT;
    }

    private void downloadPendingResources() {
        // Without images the counter goes from 0 to -1, which still meets the <= 0 test, so
        // completion still fires.
        if (images == null) {
            onPendingResourceCompleted();
            return;
        }
        // Counted before branching so each path's single completion call brings the counter back
        // to 0.
        pendingResourceCount++;

        int size = getStyle() == ShowcaseStyle.PROMPT ? CONTENT_IMAGE_WIDTH_PROMPT : CONTENT_IMAGE_WIDTH_DEFAULT;
        String imageKey = images.getOptimalKey(size, 0, null);
        if (imageKey != null) {
            bitmap = LocalCache.getCachedBitmap(imageKey, size);
            onPendingResourceCompleted();
        } else {
            URL imageUrl = images.getOptimalUrl(size, 0, null);
            // When there is neither a key nor a URL there is nothing to wait for either.
            if (imageUrl != null) {
                // The callback reads the loaded image from the first entry of this list and
                // transforms it before storing it.
                final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

                ImageLoader.fetchBitmap(bitmaps, imageUrl.toString(), false, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onImageLoadFailed(ImageView imageView) {
                        // A failed download still completes, leaving bitmap as it was, so the
                        // showcase is not left waiting.
                        onPendingResourceCompleted();
                    }

                    @Override
                    public void onImageLoaded(ImageView imageView, boolean fromCache) {
                        if (bitmaps.size() > 0) {
                            ShowcaseContentHandler.this.bitmap = BitmapEffects.Transform.apply(bitmaps.get(0));
                        }
                        onPendingResourceCompleted();
                    }
                });
            } else {
                onPendingResourceCompleted();
            }
        }
    }

    private void onPendingResourceCompleted() {
        pendingResourceCount--;
        // Using <= 0 rather than == 0 lets the no-image path, which never incremented, still
        // finish.
        if (pendingResourceCount <= 0) {
            onParseCompleted();
        }
    }

    private boolean hasContent() {
        // A title alone from the base class counts as content.
        return title != null || body != null || images != null;
    }

    public enum ShowcaseStyle {
        DEFAULT, PROMPT
    }
}

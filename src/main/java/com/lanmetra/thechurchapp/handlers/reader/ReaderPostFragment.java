/*
 * Shows a reader post: its title, a paged row of images above an HTML body in a web view.
 * initializeContent takes everything from the ReaderHandler it was built with. ImagePagesAdapter,
 * wrapped in an InfiniteAdapter, makes one cropped ImageView per image and loads it through the
 * fragment's image request manager.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.widgets.LifecycleWebView;
import com.lanmetra.widgets.dotViewPager.InfiniteViewPager;

import java.util.Collections;
import java.util.List;

import pager.InfiniteAdapter;

/**
 * A reader post: its images in a looping InfiniteViewPager at the top, its HTML body in a
 * LifecycleWebView that pauses with the activity.
 */
public class ReaderPostFragment extends HandlerFragment {

    public ReaderPostFragment() {
    }

    @SuppressLint("ValidFragment")
    public ReaderPostFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.reader_post;
    }

    @Override
    public void initializeContent() {
        ReaderHandler reader = (ReaderHandler) handler;
        setTitle(reader.title);
        // A missing image list is treated as empty, so the pager is hidden and its adapter reports
        // zero pages instead of reading a null list.
        List<ImageSet> images = reader.images != null ? reader.images : Collections.emptyList();
        InfiniteViewPager pager = (InfiniteViewPager) findViewById(R.id.reader_images);
        pager.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
        pager.setAdapter(new InfiniteAdapter(new ImagePagesAdapter(images)));
        LifecycleWebView body = (LifecycleWebView) findViewById(R.id.reader_body);
        // With the feed URI as base URL, relative links and image paths in the body resolve
        // against the feed; with no feed the base is null, and an absent body loads as an empty
        // page.
        String baseUrl = reader.feedUri != null ? reader.feedUri.toString() : null;
        body.loadDataWithBaseURL(baseUrl, reader.body != null ? reader.body : "", "text/html", "utf-8", null);
        // Runs only once title, images and body are in place.
        super.initializeContent();
    }

    /**
     * One image per page.
     */
    private class ImagePagesAdapter extends PagerAdapter {
        private final List<ImageSet> images;

        ImagePagesAdapter(List<ImageSet> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView page = new ImageView(container.getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Picks the image version that best fits the container's current size; when none is
            // found the page is still added, only left blank.
            String url = images.get(position).getOptimalUrlString(container.getWidth(), container.getHeight(), null);
            if (url != null) {
                ImageLoader.load(url, ImageLoader.with(ReaderPostFragment.this)).into(page);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * The page ImageView is itself the key returned by instantiateItem, so destroyItem can
         * remove it directly.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}

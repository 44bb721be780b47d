/*
 * Pager that lets a wrapping adapter present a long virtual page range while callers work with
 * real page indices. With an InfiniteAdapter, setCurrentItem shifts the request by 100 times the
 * real page count and getCurrentItem folds the position back modulo that count; other adapters get
 * no offset. setAdapter moves to item 0, so an infinite adapter starts 100 rounds in and can be
 * swiped both ways.
 */
package com.lanmetra.widgets.dotViewPager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import pager.InfiniteAdapter;

public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs an adapter set; returns 0 for an empty or plain adapter. Example: an InfiniteAdapter
     * with 3 real pages gives 300.
     */
    private int getOffsetAmount() {
        PagerAdapter adapter = getAdapter();
        if(adapter.getCount() == 0) {return 0;}
        if (getAdapter() instanceof InfiniteAdapter) {
            InfiniteAdapter infiniteAdapter = (InfiniteAdapter) getAdapter();
            return 100 * infiniteAdapter.getRealCount();
        } else
            return 0;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // An empty adapter passes the index through untouched, which also avoids a modulo by zero
        // below.
        if(getAdapter().getCount() == 0){
            super.setCurrentItem(item, smoothScroll);
            return;
        }
        int offsetCurrentItem = getOffsetAmount() + (item % getAdapter().getCount());
        super.setCurrentItem(offsetCurrentItem, smoothScroll);
    }

    @Override
    public int getCurrentItem() {
        if(getAdapter().getCount() == 0){
            return super.getCurrentItem();
        }
        int currentItem = super.getCurrentItem();
        if (getAdapter() instanceof InfiniteAdapter) {
            InfiniteAdapter infiniteAdapter = (InfiniteAdapter) getAdapter();
            // Example with 3 real pages: position 300 maps back to 0 and 304 to 1.
            return currentItem % infiniteAdapter.getRealCount();
        } else
            return super.getCurrentItem();
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // The reset runs only for a non-null adapter, because setCurrentItem reads the adapter's
        // count.
        if(adapter != null)
            setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }
}

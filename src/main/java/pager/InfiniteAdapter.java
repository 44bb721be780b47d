/*
 * Lets a ViewPager scroll through the wrapped adapter's pages in an endless loop. It reports a
 * huge page count, maps every position back to a real page, and forwards each call to the wrapped
 * adapter.
 */
package pager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Wraps a PagerAdapter so its pages repeat without end: position p shows page p % getRealCount().
 */
public class InfiniteAdapter extends PagerAdapter {

    private final PagerAdapter adapter;

    public InfiniteAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    public int getRealCount() {
        return adapter.getCount();
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE makes the pager practically endless; an empty adapter reports 0, so no
        // page is requested and the modulo below never divides by zero.
        return getRealCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // E.g. with 3 real pages, position 7 shows page 7 % 3 = 1.
        return adapter.instantiateItem(container, position % getRealCount());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        adapter.destroyItem(container, position % getRealCount(), object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page objects come from the wrapped adapter, so it decides which view belongs to
        // which object.
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }
}

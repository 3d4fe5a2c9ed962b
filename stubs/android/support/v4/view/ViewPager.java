// Stand-in for the support library's v4 ViewPager (not served): a FrameLayout that holds only the
// current page of its PagerAdapter (no swiping, no offscreen pages); setCurrentItem swaps the page
// and tells the page-change listeners.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private PagerAdapter adapter;
    private int currentItem;
    private Object page;
    private int pagePosition;
    private OnPageChangeListener listener;
    private final List<OnPageChangeListener> listeners = new ArrayList<>();

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            if (page != null) {
                this.adapter.destroyItem(this, pagePosition, page);
                this.adapter.finishUpdate(this);
                page = null;
            }
        }
        this.adapter = adapter;
        currentItem = 0;
        if (adapter != null) {
            populate();
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Out-of-range items are clamped; without pages nothing changes. */
    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() <= 0) return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == currentItem) return;
        currentItem = item;
        populate();
        // Only onPageSelected is called; the library also reports scrolling and scroll state.
        if (listener != null) listener.onPageSelected(item);
        for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageSelected(item);
    }

    /** The single listener of old; ones added with addOnPageChangeListener are told as well. */
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /** Swaps the shown page for the current item's when they differ. */
    private void populate() {
        // Only the current page is kept; the library keeps one neighbour each side.
        if (page != null && (pagePosition != currentItem || currentItem >= adapter.getCount())) {
            adapter.destroyItem(this, pagePosition, page);
            page = null;
        }
        if (page == null && currentItem < adapter.getCount()) {
            page = adapter.instantiateItem(this, currentItem);
            pagePosition = currentItem;
        }
        if (page != null) adapter.setPrimaryItem(this, currentItem, page);
        adapter.finishUpdate(this);
    }
}

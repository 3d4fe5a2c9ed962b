// Stand-in for the support library's v7 RecyclerView (not served): a vertical ScrollView that,
// whenever its adapter is set or reports a change, creates and binds one view per item through
// the adapter (no recycling); a GridLayoutManager puts spanCount items to a row, otherwise (also
// with no layout manager) there is one item per row.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;
    /**
     * The animator here is fixed and never animates. The library's default is a
     * DefaultItemAnimator, which is also a SimpleItemAnimator, animates item changes and can be
     * replaced with setItemAnimator.
     */
    private final ItemAnimator itemAnimator = new SimpleItemAnimator() {
    };
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            bindAll();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            bindAll();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            bindAll();
        }
    };

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            recycleAll();
            this.adapter.unregisterAdapterDataObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        bindAll();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        bindAll();
    }

    public ItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    /** Every change rebuilds all rows, so the hint changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void scrollToPosition(final int position) {
        post(() -> scrollToItem(position, false));
    }

    public void smoothScrollToPosition(final int position) {
        post(() -> scrollToItem(position, true));
    }

    /** Scrolls just enough to show the item's view whole; a position out of range does nothing. */
    private void scrollToItem(int position, boolean smooth) {
        if (position < 0 || position >= holders.size()) return;
        View item = holders.get(position).itemView;
        int top = item.getTop() + (item.getParent() == rows ? 0 : ((View) item.getParent()).getTop());
        int y = top < getScrollY() ? top : Math.max(getScrollY(), top + item.getHeight() - getHeight());
        if (smooth) smoothScrollTo(0, y);
        else scrollTo(0, y);
    }

    @SuppressWarnings("unchecked")
    private void recycleAll() {
        // Each rebuild reports every holder as recycled and then drops it. The library keeps
        // recycled holders and reuses them for later items.
        for (ViewHolder holder : holders) adapter.onViewRecycled(holder);
        holders.clear();
        rows.removeAllViews();
    }

    @SuppressWarnings("unchecked")
    private void bindAll() {
        if (adapter == null) return;
        recycleAll();
        int span = layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).spanCount : 1;
        LinearLayout row = null;
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            holders.add(holder);
            if (span == 1) {
                rows.addView(holder.itemView);
                continue;
            }
            if (position % span == 0) {
                row = new LinearLayout(getContext());
                row.setWeightSum(span);
                rows.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            // Each item gets one equal cell of the row (weight 1 out of span), and its own width
            // is ignored. The library's GridLayoutManager can give an item several spans through a
            // SpanSizeLookup.
            row.addView(holder.itemView, new LinearLayout.LayoutParams(0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height, 1f));
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ItemAnimator {
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    }

    /**
     * Only three change notices exist here, and each one rebinds every item. The library also has
     * notices for changed and removed items and updates only the items named.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_POSITION;
        }

        /** Item ids are not used: every change rebinds all items. */
        public void setHasStableIds(boolean hasStableIds) {
        }

        public void onViewRecycled(VH holder) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) observer.onChanged();
        }

        public final void notifyItemInserted(int position) {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) observer.onItemRangeInserted(position, 1);
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) observer.onItemRangeMoved(fromPosition, toPosition, 1);
        }
    }
}

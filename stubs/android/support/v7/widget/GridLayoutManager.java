// Stand-in for the support library's v7 GridLayoutManager (not served): the stand-in
// RecyclerView lays its items out spanCount to a row under it.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }
}

// Stand-in for the support library's v7 LinearLayoutManager (not served): the stand-in
// RecyclerView lays its items out one per row under it.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}

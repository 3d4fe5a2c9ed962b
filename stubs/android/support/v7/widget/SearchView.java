// Stand-in for the support library's v7 SearchView (not served): the framework SearchView under
// the support name, for the menu's actionViewClass.
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {
    public SearchView(Context context) {
        super(context);
    }

    public interface OnQueryTextListener extends android.widget.SearchView.OnQueryTextListener {
    }
}

// Stand-in for the support library's v4 MenuItemCompat (not served): hands on to the framework
// MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static View getActionView(MenuItem item) {
        return item.getActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}

// Stand-in for the support library's v7 ActionBarActivity (not served): a framework Activity
// whose support action bar is its framework action bar.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
    /** Null when the theme gives the window no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A fresh wrapper on every call, where the support class keeps one.
        return bar == null ? null : new ActionBar(bar);
    }
}

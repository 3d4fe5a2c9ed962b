// Stand-in for the support library's v4 Fragment (not served): only what NativeFragmentWrapper
// uses; it is attached by hand (onAttach) and sends its requests through that activity.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class Fragment {
    private Activity activity;

    public void onAttach(Activity activity) {
        this.activity = activity;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public View getView() {
        // Always null here, unlike the library.
        return null;
    }
}

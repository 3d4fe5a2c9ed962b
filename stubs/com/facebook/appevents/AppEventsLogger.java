// Stand-in for the Facebook SDK's AppEventsLogger (not served): app events go nowhere.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }
}

// Stand-in for AppsFlyer's AppsFlyerLib (not served): attribution calls that report nowhere.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public final class AppsFlyerLib {
    private AppsFlyerLib() {
    }

    public static void trackEvent(Context context, String eventName, Map<String, ?> eventValues) {
    }

    public static void setCustomerUserId(String id) {
    }
}

/*
 * Puts Flurry, Facebook and AppsFlyer analytics behind one object: init starts the libraries, and
 * screen and event reports follow. Reporting calls return early in debug builds, while init and
 * setUserId always run. Vararg reports become string maps first. Screen views go only to Flurry,
 * and generic events go to both Flurry and AppsFlyer.
 */
package com.renrerio.skills.misc

import android.content.Intent

import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.flurry.android.FlurryAgent
import com.renrerio.skills.AppBase
import com.renrerio.skills.Constants
import com.renrerio.skills.ui.activity.BaseActivity

object AnalyticsTracker {

  /**
   * Resolved on first use, so AppBase.instance must be set by then.
   */
  val app: AppBase by lazy { AppBase.instance }

  fun init() {
    FlurryAgent.setLogEnabled(Constants.IS_DEBUG)
    FlurryAgent.init(app, AppBase.flavor.flurryKey)
    FacebookSdk.sdkInitialize(app.applicationContext)
    AppEventsLogger.activateApp(app)
  }

  fun reportScreenView(screenName: String, params: Map<String, String> = emptyMap()) {
    if (Constants.IS_DEBUG) return
    FlurryAgent.onPageView()
    FlurryAgent.logEvent("Screen: $screenName", params)
  }

  fun reportCommunityView(community: String, params: Map<String, String> = emptyMap()) {
    if (Constants.IS_DEBUG) return
    FlurryAgent.onPageView()
    FlurryAgent.logEvent("Screen: community $community", params)
  }




  // params are alternating key/value pairs
  private fun params2map(params: Array<out Any>): HashMap<String, String> = HashMap<String, String>().apply {
    // Pairs values by index, e.g. ("a", 1, "b", true) gives {a="1", b="true"}; a repeated key
    // keeps its last value.
    for (i in 0..params.lastIndex step 2)
      this[(params[i] or "undefined").toString()] = (params[i + 1] or "undefined").toString()
  }

  fun reportScreenView(screenName: String, vararg params: Any) {
    // Calls the Map overload, which checks the debug flag again.
    if (!Constants.IS_DEBUG) reportScreenView(screenName, params2map(params))
  }

  fun reportScreenLeft(screenName: String) {
    if (Constants.IS_DEBUG) return
    FlurryAgent.endTimedEvent(screenName)
  }

  fun sendEvent(eventName: String, vararg params: Any) {
    if (Constants.IS_DEBUG) return
    params2map(params).let {
      FlurryAgent.logEvent(eventName, it)
      AppsFlyerLib.trackEvent(app, eventName, it)
    }
  }

  /**
   * The activity class becomes the text "null" when the intent has no component, and a missing
   * type extra becomes empty.
   */
  private fun sendNotificationEvent(actionName: String, intent: Intent) =
    sendEvent(actionName,
      "notificationType", intent.getStringExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE) ?: "",
      "activityClass", intent.component?.getSimpleClassName().toString())

  fun sendNotificationCanceled(intent: Intent) = sendNotificationEvent("Notification canceled", intent)
  fun sendNotificationOpenedApp(intent: Intent) = sendNotificationEvent("Notification opened", intent)

  fun setUserId(id: String) {
    FlurryAgent.setUserId(id)
    AppsFlyerLib.setCustomerUserId(id)
  }

}

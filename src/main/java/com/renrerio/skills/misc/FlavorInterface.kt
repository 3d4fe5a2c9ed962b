/*
 * Per-flavor settings: push sender id, notification icon, main activity and screen name, API
 * endpoint and service keys.
 */
package com.renrerio.skills.misc

import com.renrerio.skills.ui.activity.BaseMainActivity

interface FlavorInterface {
  val GCMSenderId: String
  val unreadMessagesSmallIconId: Int
  val mainActivity: Class<out BaseMainActivity>
  val mainScreenName: String
  val apiEndpoint: String
  val flurryKey: String
  val appsFlyerKey: String
  val googleServerClientId: String
}

package com.renrerio.skills.misc

import com.renrerio.skills.ui.activity.BaseMainActivity

interface FlavorInterface {
  fun getGCMSenderId(): String
  fun getUnreadMessagesSmallIconId(): Int
  fun getMainActivity(): Class<out BaseMainActivity>
  fun getMainScreenName(): String
  fun getApiEndpoint(): String
  fun getFlurryKey(): String
  fun getAppsFlyerKey(): String
  fun getGoogleServerClientId(): String
}

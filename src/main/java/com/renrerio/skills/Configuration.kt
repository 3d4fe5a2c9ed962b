/*
 * Persistent user settings stored in the "userSettings" preferences through property delegates;
 * haveAuth is true only when appToken is non-empty and the profile is cached.
 */
package com.renrerio.skills

import com.renrerio.skills.storage.MyProfile
import vc.rux.kotan.Preferences

object Configuration : Preferences(AppBase.instance, "userSettings") {
    var fbToken: String by StringValue("")
    var fbId: String by StringValue("")
    var appToken: String by StringValue("")
    /**
     * The default is ten minutes in milliseconds.
     */
    var minNotificationTime: Long by LongValue(10 * 60 * 1000)
    var installCampaign: String by StringValue("")

    val haveAuth get() = appToken.isNotEmpty() && MyProfile.isCached()
}

/*
 * Supplies the app-wide flavour settings through FlavorInterface. Most values are read again from
 * the running application's string resources on every access. The unread-messages icon and the
 * main activity are fixed in code, and the Google server client id comes from Constants instead of
 * resources.
 */
package com.renrerio.skills

import com.meldevel.base.R
import com.renrerio.skills.misc.FlavorInterface
import com.renrerio.skills.ui.activity.BaseMainActivity
import com.renrerio.skills.ui.activity.MainActivity

/**
 * The Excuses flavour: its keys, sender id and server endpoint come from res/values/flavour.xml.
 */
object ExcusesFlavour : FlavorInterface {
    /**
     * Looks the value up through AppBase.instance, so each getter that uses it reads the resource
     * anew.
     */
    private fun setting(id: Int) = AppBase.instance.getString(id)

    override val GCMSenderId: String get() = setting(R.string.flavourGcmSenderId)
    override val unreadMessagesSmallIconId: Int get() = R.drawable.nouserpic
    override val mainActivity: Class<out BaseMainActivity> get() = MainActivity::class.java
    override val mainScreenName: String get() = setting(R.string.flavourMainScreenName)
    override val apiEndpoint: String get() = setting(R.string.flavourApiEndpoint)
    override val flurryKey: String get() = setting(R.string.flavourFlurryKey)
    override val appsFlyerKey: String get() = setting(R.string.flavourAppsFlyerKey)
    override val googleServerClientId: String get() = Constants.GOOGLE_LOGIN_SERVER_CLIENT_ID
}

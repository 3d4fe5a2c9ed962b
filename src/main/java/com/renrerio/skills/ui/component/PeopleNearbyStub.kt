/*
 * Specializes the empty-state view for the people-nearby list, with one method per stage; each
 * stage sets a picture and a message and turns bouncing on. Two stages add an action button. One
 * opens the interests screen when the view's context is a BaseMainActivity. The other opens the
 * system location settings. Both buttons log an analytics event.
 */
package com.renrerio.skills.ui.component

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.AttributeSet
import com.meldevel.base.R
import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.ui.activity.BaseMainActivity
import com.renrerio.skills.ui.fragment.InterestsFragment

class PeopleNearbyStub : NoDataStub {

    constructor(ctx: Context, attrs: AttributeSet?, style: Int): this(ctx, attrs) { }
    constructor(ctx: Context, attrs: AttributeSet?): super(ctx, attrs) { }
    constructor(ctx: Context): super(ctx) { }

    fun stageFindingLocation() = setImageAndText(R.drawable.nobody_location, R.string.noPeopleNoLocation, true)

    fun stageNoPeopleAround() = setImageAndText(R.drawable.nobody_around, R.string.noPeopleNearby, true)
        .setActionButton(R.string.noPeopleNearbyButton) {
            val ctx = context
            // addFragment is reachable only through BaseMainActivity, so under any other context a
            // tap does nothing.
            if (ctx is BaseMainActivity) {
                ctx.addFragment(InterestsFragment.newInstance(), true)
                AnalyticsTracker.sendEvent("No people around button: open my interests")
            }
        }

    fun stageNoInternetConnection() = setImageAndText(R.drawable.nobody_network, R.string.noPeopleNoConnection, true)

    fun stageNoLocationServices() = setImageAndText(R.drawable.nobody_location, R.string.noPeopleLocationDisabled, true)
        .setActionButton(R.string.noPeopleLocationDisabledButton) {
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            AnalyticsTracker.sendEvent("Location services are disabled button: open settings")
        }
}

/*
 * A callable that moves the venue pager back one page and does nothing on the first.
 */
package com.renrerio.skills.ui.activity

import android.support.v4.view.ViewPager

internal class VenuesPreviousPage(private val viewPager: ViewPager) : () -> Unit {
    override fun invoke() {
        if (viewPager.currentItem > 0) viewPager.currentItem = viewPager.currentItem - 1
    }
}

/*
 * A callable that moves the venue pager forward one page and stays put on the last page.
 */
package com.renrerio.skills.ui.activity

import android.support.v4.view.ViewPager

internal class VenuesNextPage(private val viewPager: ViewPager, private val adapter: VenuesPagerAdapter) : () -> Unit {
    override fun invoke() {
        if (viewPager.currentItem < adapter.count - 1) viewPager.currentItem = viewPager.currentItem + 1
    }
}

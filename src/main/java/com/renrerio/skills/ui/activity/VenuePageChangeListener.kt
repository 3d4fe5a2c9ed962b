/*
 * Keeps the venue pager's header text and back and forward buttons in step with the selected page;
 * scroll callbacks do nothing.
 */
package com.renrerio.skills.ui.activity

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import com.renrerio.skills.entity.Venue

class VenuePageChangeListener(
        private val headerText: TextView,
        private val adapter: VenuesPagerAdapter,
        private val list: List<Venue?>,
        private val navButtons: Pair<View, View>
) : ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        // A position at or past the adapter's count clears the header, and a null venue also
        // leaves no name.
        headerText.text = if (position < adapter.count) list[position]?.name else ""
        // Hide the back button on the first page and the forward button on the last one
        navButtons.first.visibility = if (position > 0) View.VISIBLE else View.INVISIBLE
        // With count 3, position 1 keeps forward visible and position 2 hides it, since 2 > 1.
        navButtons.second.visibility = if (position > adapter.count - 2) View.INVISIBLE else View.VISIBLE
    }
}

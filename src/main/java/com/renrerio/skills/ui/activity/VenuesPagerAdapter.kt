/*
 * Creates one VenueFragment per venue in list, each built with the same canSend flag.
 * FragmentStatePagerAdapter builds pages on demand and keeps saved state for pages it removes.
 */
package com.renrerio.skills.ui.activity

import android.app.FragmentManager
import android.support.v13.app.FragmentStatePagerAdapter

import com.renrerio.skills.entity.Venue
import com.renrerio.skills.ui.fragment.VenueFragment

class VenuesPagerAdapter(private val list: List<Venue>, private val canSend: Boolean, fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
    override fun getItem(position: Int): VenueFragment {
        return VenueFragment.newInstance(list[position], canSend)
    }

    override fun getCount() = list.size
}

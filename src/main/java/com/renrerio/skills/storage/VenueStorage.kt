/*
 * Keeps a cached map from venue id to venue. A lookup with a null id returns null, and updates
 * merge into the stored map.
 */
package com.renrerio.skills.storage

import com.renrerio.skills.entity.Venue

/**
 * Venues by id, as last received from the server.
 */
object VenueStorage : Cache<VenueStorage.VenuesCollection>("venues") {

    class VenuesCollection : HashMap<String, Venue>()

    override fun getClassName() = VenuesCollection::class.java

    override fun getDefaultValue() = VenuesCollection()

    fun get(venueId: String?): Venue? = venueId?.let { data[it] }

    fun update(venue: Venue) = update(listOf(venue))

    /**
     * A venue whose id is already stored is overwritten, and stored venues missing from the batch
     * stay as they are.
     */
    fun update(venues: Collection<Venue>) = doTransaction { stored -> venues.forEach { stored[it.id] = it } }
}

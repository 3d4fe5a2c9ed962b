/*
 * Keeps profiles in a cached map keyed by profile id, each wrapped in a ProfileContainer; update
 * replaces an entry and saves the whole map, and get unwraps the entry or returns null.
 */
package com.renrerio.skills.storage

import com.renrerio.skills.entity.BasicProfile

object FullProfilesStorage : Cache<FullProfilesStorage.ProfilesCollection>("profiles") {

    override fun getClassName() = ProfilesCollection::class.java

    override fun getDefaultValue() = ProfilesCollection()

    class ProfilesCollection : HashMap<String, ProfileContainer>()

    class ProfileContainer(var p: BasicProfile)

    fun update(person: BasicProfile): BasicProfile {
        data.put(person.id, ProfileContainer(person))
        save()
        return person
    }

    operator fun get(id: String): BasicProfile? =
            data[id]?.p

}

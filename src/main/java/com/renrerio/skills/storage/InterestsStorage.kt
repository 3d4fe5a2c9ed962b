/*
 * Caches interests in a map keyed by interest id. update merges incoming interests over the stored
 * ones and then saves the map, so entries absent from the input are kept. Single lookups fall back
 * to the raw id when an interest is missing.
 */
package com.renrerio.skills.storage

import com.renrerio.skills.entity.Interest
import com.renrerio.skills.misc.or

object InterestsStorage : Cache<InterestsStorage.InterestsCollection>("interests") {

    class InterestsCollection(): HashMap<String, Interest>() {
        constructor(l: Collection<Interest>): this() {
            l.forEach { put(it.id, it) }
        }
    }

    override fun getClassName() = InterestsCollection::class.java

    override fun getDefaultValue() = InterestsCollection()

    private fun replace(interests: MutableList<Interest>) {
        super.save(InterestsCollection(interests))
    }

    fun update(interests: MutableList<Interest>) {
        // merge
        interests.forEach { interest ->
            data.put(interest.id, interest)
        }

        save(data)
    }

    fun id2name(id: String) = data.get(id)?.name ?: id

    /**
     * An unknown id yields a new Interest built from the id alone instead of null.
     */
    operator fun get(id: String) = data.get(id).or { Interest(id, id) }

    operator fun get(srcIds: Iterable<String>?): List<Interest> {
        val ids = srcIds.or { listOf<String>() }
        // Unknown ids are dropped before the !! lookup, so it cannot throw; for example ids [a, x]
        // with only a stored give [a]. Null input gives an empty list.
        return ids.filter { data.containsKey(it) }.map { data[it]!! }.sorted()
    }

    val haveData: Boolean get() = data.isNotEmpty()

    val sortedInterests: List<Interest> get() = data.values.sorted()

}

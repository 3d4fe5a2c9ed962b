/*
 * Community topic that sorts by weight and counts as equal to another topic by id alone.
 */
package com.renrerio.skills.entity

import java.io.Serializable

data class CommunityTopic(
    var id: String = "",

    var name: String = "",

    val weight: Double? = 0.0
) : Serializable, Comparable<CommunityTopic> {

    /**
     * A null weight sorts as 0.0, so it ties with an explicit zero.
     */
    override fun compareTo(other: CommunityTopic) = (weight ?: 0.0).compareTo(other.weight ?: 0.0)

    override fun hashCode() = id.hashCode()

    override fun equals(other: Any?): Boolean {
        return id == (other as? CommunityTopic)?.id
    }
}

/*
 * Interest ordered by weight alone, with a null weight compared as 0.0.
 */
package com.renrerio.skills.entity

import java.io.Serializable

data class Interest(
    val id: String,
    val name: String,
    val weight: Double? = 0.0

) : Serializable, Comparable<Interest> {

    override fun compareTo(other: Interest) = (weight ?: 0.0).compareTo(other.weight ?: 0.0)

}

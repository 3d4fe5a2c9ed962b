package com.renrerio.skills.entity

import java.io.Serializable

data class Interest(
    val id: String,
    val name: String,
    val weight: Double? = 0.0

) : Serializable, Comparable<Interest> {

    // The weight difference is truncated towards zero
    override fun compareTo(other: Interest) = ((weight ?: 0.0) - (other.weight ?: 0.0)).toInt()

}

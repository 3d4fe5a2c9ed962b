/*
 * Turn a distance in metres into short labels after rounding down to hundreds; null gives null.
 */
package com.renrerio.skills.misc

fun formatDistanceHumans(distance: Int?): String? {
  distance ?: return null
  val dist = distance / 100 * 100
  return when {
    dist < 500 -> "nearby"
    dist < 1000 -> "${dist}m"
    // E.g. 2,345,600 becomes 2345 / 1000.0, rounds to 2, and gives "2000km".
    dist > 1000_000 -> "${Math.round(dist / 1000 / 1000.0) * 1000}km"
    else -> "${Math.round(dist / 1000.0)}km"
  }
}

fun formatDistanceVenues(distance: Int?): String? {
  distance ?: return null
  val dist = distance / 100 * 100
  return when {
    dist < 100 -> "nearby"
    dist < 1000 -> "~${dist}m"
    else -> "~${Math.round(dist / 1000.0)}km"
  }
}

/*
 * Integer codes for three message kinds, and an array collecting every one of them.
 */
package com.meldevel.common

object MessageTypes {
    const val TEXT = 1
    const val VENUE = 2
    const val COMMUNITY_STATUS = 3

    val all = arrayOf(TEXT, VENUE, COMMUNITY_STATUS)
}

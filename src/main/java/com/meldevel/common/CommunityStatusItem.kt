/*
 * Common shape for community statuses: an id plus the statuses that may follow.
 */
package com.meldevel.common

interface CommunityStatusItem {
    val id: String
    val canSwitchTo: Array<out CommunityStatusItem>
}

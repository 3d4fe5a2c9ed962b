package com.meldevel.common

/**
 * Each status lists the statuses it may move to; LEFT lists none, so canSwitch from LEFT is always
 * false.
 */
enum class CommunityStatus(override val id: String, private vararg val next: String) : CommunityStatusItem {
    PENDING("pending", "JOINED", "REJECTED", "BANNED", "LEFT"),
    JOINED("joined", "REJECTED", "BANNED", "LEFT"),
    REJECTED("rejected", "JOINED", "BANNED"),
    BANNED("banned", "JOINED", "REJECTED"),
    LEFT("left", );

    // Entries are named, not referenced, in the constructor: a later entry is not yet built there.
    override val canSwitchTo: Array<CommunityStatus> get() = Array(next.size) { valueOf(next[it]) }

    /**
     * NONE sits outside the enum and can only move to PENDING.
     */
    object NONE : CommunityStatusItem {
        override val id = "none"
        override val canSwitchTo = arrayOf(PENDING)
    }

    fun canSwitch(to: CommunityStatus) = to in canSwitchTo

    override fun toString() = id

}

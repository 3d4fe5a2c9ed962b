package com.meldevel.common

/**
 * Each status lists the statuses it may move to; LEFT lists none, so canSwitch from LEFT is always
 * false.
 */
enum class CommunityStatus(override val id: String, vararg override val canSwitchTo: CommunityStatus) : CommunityStatusItem {
    PENDING("pending", JOINED, REJECTED, BANNED, LEFT),
    JOINED("joined", REJECTED, BANNED, LEFT),
    REJECTED("rejected", JOINED, BANNED),
    BANNED("banned", JOINED, REJECTED),
    LEFT("left", );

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

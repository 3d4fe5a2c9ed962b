/*
 * Push payload carrying one nearby person's profile.
 */
package com.renrerio.skills.entity

class PushPersonNearby(
    val person: BasicProfile
) : PushBase()

/*
 * Broadcast relaying every person-nearby push, whether or not it was notified.
 */
package com.renrerio.skills.message

import com.renrerio.skills.entity.PushPersonNearby

import vc.rux.kotan.Broadcast

object PERSON_NEARBY : Broadcast<PushPersonNearby>()

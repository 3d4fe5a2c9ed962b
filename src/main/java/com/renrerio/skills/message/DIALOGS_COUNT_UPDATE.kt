/*
 * Broadcast carrying the previous and new unread counts as one pair.
 */
package com.renrerio.skills.message

import kotlin.Pair

import vc.rux.kotan.Broadcast

object DIALOGS_COUNT_UPDATE : Broadcast<Pair<Int, Int>>()

/*
 * Broadcast carrying each incoming user message after it is stored.
 */
package com.renrerio.skills.message

import com.renrerio.skills.entity.UserMessage

import vc.rux.kotan.Broadcast

object NEW_MESSAGE : Broadcast<UserMessage>()

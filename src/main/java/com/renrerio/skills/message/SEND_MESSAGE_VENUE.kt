/*
 * Broadcast carrying a venue message payload of id and alternative text.
 */
package com.renrerio.skills.message

import vc.rux.kotan.Broadcast

object SEND_MESSAGE_VENUE : Broadcast<BroadcastSendVenueMessage>()

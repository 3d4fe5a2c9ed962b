/*
 * Exposes a reusable property reference for reading a message's community id.
 */
package com.renrerio.skills.ui.activity

import com.renrerio.skills.entity.DbMessage

val communityIdProperty = DbMessage::communityId

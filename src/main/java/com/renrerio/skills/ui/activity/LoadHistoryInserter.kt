/*
 * Converts each message of a history response into a database entity and inserts the batch through
 * the message store.
 */
package com.renrerio.skills.ui.activity

import com.renrerio.skills.entity.DbMessage
import com.renrerio.skills.entity.ResponseMessages
import com.renrerio.skills.storage.messageDAO

object LoadHistoryInserter : (ResponseMessages) -> Unit {
    override fun invoke(it: ResponseMessages) {
        messageDAO.insertNew(it.messages.map { m -> DbMessage(m) })
    }
}

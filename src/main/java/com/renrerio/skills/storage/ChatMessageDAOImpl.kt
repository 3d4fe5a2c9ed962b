package com.renrerio.skills.storage

import android.database.sqlite.SQLiteDatabase
import com.renrerio.skills.entity.DbMessage
import vc.rux.kotan.queryAndMap
import vc.rux.kotan.transaction

/**
 * The default lazy is synchronized, so only one instance is ever made.
 */
val messageDAO: ChatMessageDAOImpl by lazy { ChatMessageDAOImpl() }

class ChatMessageDAOImpl : SyncableRemoteDAO<DbMessage>(DbMessage.TABLE_NAME, DbMessage.COL_MESSAGE_ID, DbMessage.MAPPER) {

    /**
     * Stores messages not stored yet; a message whose id is already there is left as it is.
     */
    fun insertNew(messages: Collection<DbMessage>) = measureTime("insertNew") {
        // One transaction for the whole batch; ignored duplicates do not abort it.
        writableDb.transaction { db ->
            messages.forEach { db.insertWithOnConflict(tableName, null, it.toContentValues(), SQLiteDatabase.CONFLICT_IGNORE) }
        }
    }

    fun insertNew(message: DbMessage) = insertNew(listOf(message))

    /**
     * The chat history with one companion, oldest first.
     */
    fun list(companionId: String): List<DbMessage> = measureTime("list") {
        // Messages sharing a timestamp come back in no set order.
        readableDb.queryAndMap(
            tableName,
            selection = "${DbMessage.COL_COMPANION_ID} = ?",
            selectionArgs = arrayOf(companionId),
            orderBy = "${DbMessage.COL_TIMESTAMP} ASC",
            mapper = mapper
        )
    }
}

/*
 * Maps one dialog to and from a row of the Dialog table. Objects come from a SimpleDialogItem,
 * from MAPPER reading a stored row, or from the primary constructor, and toContentValues turns
 * them back into column values for writing. getSchema supplies the statements that create the
 * table and its indexes. The column constants keep all these paths on the same column names.
 */
package com.renrerio.skills.entity

import android.content.ContentValues
import com.renrerio.skills.storage.MyProfile
import java.util.Date
import vc.rux.kotan.getInt
import vc.rux.kotan.getLong
import vc.rux.kotan.getString

class DbDialog(
    val companionId: String,
    var lastMessageId: Int = 0,
    var lastMessageStringId: String = "",
    var unreadCount: Int = 0,
    var lastUpdate: Date = Date(0L),
    val dialogId: String? = null,
    /**
     * If dialog connected to community.
     */
    val communityId: String? = null
    ) : DbEntity {

    /**
     * Neither toContentValues nor MAPPER touches this field, so it is null after loading; the same
     * holds for lastMessage.
     */
    var user: DbProfile? = null

    var lastMessage: DbMessage? = null

    /**
     * Stays 0 when built through either constructor; MAPPER sets it from the stored row after
     * construction.
     */
    override var _id: Int = 0

    /**
     * MyProfile.getCompanion picks the companion from the last message's two user ids, and a
     * missing second id is passed as an empty string. lastMessageId keeps its default of 0, and
     * only the string id is filled.
     */
    constructor(msg: SimpleDialogItem) : this(
        companionId = MyProfile.getCompanion(msg.lastMessage.userId1, msg.lastMessage.userId2 ?: ""),
        lastMessageStringId = msg.lastMessage.id,
        unreadCount = msg.unreadCount,
        dialogId = msg.id,
        lastUpdate = msg.lastMessage.timestamp,
        communityId = msg.communityId,
    )

    /**
     * _id is not written; lastUpdate is stored as epoch milliseconds, so the default Date(0L) is
     * written as 0.
     */
    override fun toContentValues() = ContentValues().apply {
        put(DbDialog.COL_COMPANION_ID, companionId)
        put(DbDialog.COL_LAST_MESSAGE_ID, lastMessageId)
        put(DbDialog.COL_LAST_MESSAGE_STRING_ID, lastMessageStringId)
        put(DbDialog.COL_LAST_UPDATE, lastUpdate.time)
        put(DbDialog.COL_UNREAD_COUNT, unreadCount)
        put(DbDialog.COL_DIALOG_ID, dialogId)
        put(DbDialog.COL_COMMUNITY_ID, communityId)
    }

    companion object {
        const val TABLE_NAME = "Dialog"

        const val COL_ID = "_id"
        const val COL_COMPANION_ID = "companionId"
        const val COL_LAST_MESSAGE_ID = "lastMessageId"
        const val COL_LAST_MESSAGE_STRING_ID = "lastMessageStringId"
        const val COL_LAST_UPDATE = "lastUpdate"
        const val COL_UNREAD_COUNT = "unreadCount"
        const val COL_DIALOG_ID = "dialogId"
        const val COL_COMMUNITY_ID = "communityId"

        /**
         * Returns the create-table statement first, then the two index statements. joinToString
         * wraps the column list in parentheses with comma-newline separators, giving "(_id INTEGER
         * NOT NULL,\n...)". The unique index allows only one row per dialogId.
         */
        fun getSchema() = arrayOf(
            "CREATE TABLE IF NOT EXISTS $TABLE_NAME " + arrayOf(
                "$COL_ID INTEGER NOT NULL",
                "$COL_DIALOG_ID CHAR(24) NOT NULL",
                "$COL_LAST_MESSAGE_ID INTEGER NOT NULL",
                "$COL_LAST_MESSAGE_STRING_ID CHAR(24) NOT NULL",
                "$COL_COMMUNITY_ID CHAR(24) DEFAULT NULL",
                "$COL_LAST_UPDATE LONG NOT NULL",
                "$COL_COMPANION_ID CHAR(24) NOT NULL",
                "$COL_UNREAD_COUNT INT NOT NULL DEFAULT 0",
                "PRIMARY KEY ($COL_ID DESC)"
            ).joinToString(",\n", "(", ")"),
            "CREATE INDEX `dialog_lastUpdate_index` ON `$TABLE_NAME` (`$COL_LAST_UPDATE` DESC)",
            "CREATE UNIQUE INDEX `dialog_dialogId_index` ON `$TABLE_NAME` (`$COL_DIALOG_ID`)",

        )

        /**
         * communityId is read with null as its default, and lastUpdate is rebuilt as a Date from
         * the stored milliseconds.
         */
        val MAPPER: DbMapper<DbDialog> = {
            val dialog = DbDialog(
                companionId = getString(COL_COMPANION_ID),
                lastUpdate = Date(getLong(COL_LAST_UPDATE)),
                unreadCount = getInt(COL_UNREAD_COUNT),
                lastMessageId = getInt(COL_LAST_MESSAGE_ID),

                dialogId = getString(DbDialog.COL_DIALOG_ID),
                communityId = getString(DbDialog.COL_COMMUNITY_ID, null),
                lastMessageStringId = getString(DbDialog.COL_LAST_MESSAGE_STRING_ID),
            )
            dialog._id = getInt(DbDialog.COL_ID)
            dialog
        }
    }
}

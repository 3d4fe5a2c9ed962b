/*
 * Stores links between integer dialog ids and community ids in the DialogCommunity table.
 * toContentValues produces the values for writing a link, MAPPER reads one back, and getSchema
 * creates the table.
 */
package com.renrerio.skills.entity

import android.content.ContentValues
import vc.rux.kotan.getInt

class DbDialogCommunity(
    val communityId: Int,
    val dialogId: Int,

    override var _id: Int = 0

    ) : DbEntity {

    /**
     * Writes only the two link columns; _id is left out.
     */
    override fun toContentValues() = ContentValues().apply {
        put(COL_DIALOG_ID, dialogId)
        put(COL_COMMUNITY_ID, communityId)
    }

    companion object {
        const val TABLE_NAME = "DialogCommunity"
        const val COL_ID = "_id"
        const val COL_DIALOG_ID = "dialogId"
        const val COL_COMMUNITY_ID = "communityId"

        /**
         * The UNIQUE constraint lets each dialog-community pair appear only once. The two indexes
         * serve lookups from either side of the link.
         */
        fun getSchema() = arrayOf(
            "CREATE TABLE IF NOT EXISTS $TABLE_NAME " + arrayOf(
                "$COL_ID INTEGER NOT NULL",
                "$COL_DIALOG_ID INT NOT NULL",
                "$COL_COMMUNITY_ID INT NOT NULL",
                "PRIMARY KEY ($COL_ID DESC)",
                "UNIQUE(`$COL_DIALOG_ID`, `$COL_COMMUNITY_ID`)"
            ).joinToString(",\n", "(", ")"),
            "CREATE INDEX `communitydialog_communityId_index` ON `$TABLE_NAME` (`$COL_COMMUNITY_ID`)",
            "CREATE INDEX `communitydialog_dialogId_index` ON `$TABLE_NAME` (`$COL_DIALOG_ID`)",
        )

        /**
         * Unlike DbDialog, _id is passed through the constructor here instead of being set
         * afterwards.
         */
        val MAPPER: DbMapper<DbDialogCommunity> = {
            DbDialogCommunity(
                dialogId = getInt(COL_DIALOG_ID),
                communityId = getInt(COL_COMMUNITY_ID),
                _id = getInt(COL_ID)
            )
        }
    }
}

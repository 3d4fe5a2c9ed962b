/*
 * Reads stored chat dialogs, keyed by the server's dialog id, through the one shared dialogDAO
 * that is built on first access.
 */
package com.renrerio.skills.storage

import com.renrerio.skills.entity.DbDialog
import vc.rux.kotan.queryFirstAndMap

val dialogDAO: ChatDialogDAOImpl by lazy { ChatDialogDAOImpl() }

class ChatDialogDAOImpl : SyncableRemoteDAO<DbDialog>(DbDialog.TABLE_NAME, DbDialog.COL_DIALOG_ID, DbDialog.MAPPER) {

    /**
     * The latest dialog with this companion, or null.
     */
    fun findByCompanionId(companionId: String): DbDialog? = measureTime("findByCompanionId") {
        // Sorting newest update first and limiting to one row picks the most recent dialog when a
        // companion has several.
        readableDb.queryFirstAndMap(
            tableName,
            selection = "${DbDialog.COL_COMPANION_ID} = ?",
            selectionArgs = arrayOf(companionId),
            orderBy = "${DbDialog.COL_LAST_UPDATE} DESC",
            limit = "1",
            mapper = mapper
        )
    }
}

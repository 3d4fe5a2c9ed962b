/*
 * Records dialog-to-community links with one multi-row INSERT OR IGNORE statement, so rows that
 * violate a table constraint are skipped instead of failing. The single-community overload pairs
 * each dialog id with that community and delegates.
 */
package com.renrerio.skills.storage

import com.renrerio.skills.entity.DbDialogCommunity
import java.util.Collections

class DialogCommunityDAOImpl :
    DAOBase<DbDialogCommunity>(
        DbDialogCommunity.TABLE_NAME
    ) {


    fun update(dialogCommunityPairs: Collection<Pair<Int, Int>>) = measureTime("update") {
        // Empty input runs no SQL, because a VALUES clause with no rows is invalid.
        if (dialogCommunityPairs.isEmpty()) {
            Collections.emptyList<Pair<Int, Int>>()
        } else {
            val query = StringBuilder(
                "INSERT OR IGNORE INTO $tableName " +
                        "(${DbDialogCommunity.COL_DIALOG_ID}, ${DbDialogCommunity.COL_COMMUNITY_ID}) " +
                        "VALUES ",
            ).apply {
                dialogCommunityPairs.forEach { (dialogId, communityId) ->
                    this.append("('$dialogId', '${communityId}'),")
                }
                // Cuts the text at the last comma, which removes the trailing separator that the
                // loop leaves.
                setLength(this.lastIndexOf(','))
            }

            println(query)
            writableDb.execSQL(query.toString())
        }
    }

    fun update(dialogsIds: Collection<Int>, communityId: Int) = measureTime("update") {
        update(dialogsIds.map { it to communityId })
    }
}

/*
 * Writes profiles into the local profile table by converting each BasicProfile to a DbProfile and
 * upserting it by user id.
 */
package com.renrerio.skills.storage

import com.renrerio.skills.entity.BasicProfile
import com.renrerio.skills.entity.DbProfile
import vc.rux.kotan.transaction

class ProfileDAOImpl: SyncableRemoteDAO<DbProfile>(DbProfile.TABLE_NAME,
        DbProfile.COL_USER_ID, DbProfile.MAPPER) {

    fun update(profiles: Collection<BasicProfile>) {
        measureTime("update") {
            // All upserts run inside one writableDb transaction, timed under the label update.
            writableDb.transaction { db ->
                profiles.map { DbProfile(it) }.forEach {
                    updateOrInsert(db, it, DbProfile.COL_USER_ID, it.userId)
                }
            }
        }
    }

    /**
     * Reuses the batch path with a one-element list.
     */
    fun update(profile: BasicProfile) {
        update(listOf(profile))
    }

}

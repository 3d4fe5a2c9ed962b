/*
 * Stores communities through the SyncableRemoteDAO base, keyed by the community id column. Writes
 * convert each entity to a DbCommunity and update-or-insert it inside one transaction, while
 * lookups by manager id map the first matching row.
 */
package com.renrerio.skills.storage

import com.renrerio.skills.entity.CommunityEntity
import com.renrerio.skills.entity.DbCommunity
import vc.rux.kotan.queryFirstAndMap
import vc.rux.kotan.transaction

class CommunityDAOImpl :
    SyncableRemoteDAO<DbCommunity>(
        DbCommunity.TABLE_NAME,
        DbCommunity.COL_COMMUNITY_ID,
        DbCommunity.MAPPER
    ) {
    fun update(communities: Collection<CommunityEntity>) {
        measureTime("update") {
            writableDb.transaction { db ->
                communities.map(::DbCommunity).forEach {
                    // The match is on communityId, so repeated ids in the input rewrite the same
                    // row and the last one wins.
                    updateOrInsert(db, it, DbCommunity.COL_COMMUNITY_ID, it.communityId)
                }
            }
        }
    }

    fun findByManagerId(managerId: String): DbCommunity? = measureTime("findByManagerId") {
        readableDb.queryFirstAndMap(
            tableName,
            selection = "${DbCommunity.COL_MANAGER_ID} = ?",
            selectionArgs = arrayOf(managerId),
            mapper = mapper
        )
    }
}

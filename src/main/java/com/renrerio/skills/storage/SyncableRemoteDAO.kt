package com.renrerio.skills.storage

import com.renrerio.skills.entity.DbEntity
import com.renrerio.skills.entity.DbMapper

/**
 * A DAO for rows that mirror server objects, found by the server's id kept in remoteIdColumn.
 */
abstract class SyncableRemoteDAO<T : DbEntity>(
    tableName: String,
    protected val remoteIdColumn: String,
    val mapper: DbMapper<T>
) : DAOBase<T>(tableName) {

    /**
     * Matches on remoteIdColumn, not on the local row id.
     */
    fun findByRemoteId(remoteId: String): T? = getByStringId(remoteId, remoteIdColumn, mapper)

    /**
     * Rows are matched on remoteIdColumn; an id with no row adds nothing.
     */
    fun findByRemoteIds(remoteIds: List<String>): List<T> = getByStringIds(remoteIds, remoteIdColumn, mapper)
}

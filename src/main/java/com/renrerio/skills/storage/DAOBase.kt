/*
 * Supplies shared table operations for DAOs of DbEntity types, each bound to one table name.
 * Database handles are fetched from the global Database helper on every access. Writes run either
 * in their own transaction or on a database the caller passes in, and id lookups split the id list
 * so that each IN clause holds at most SELECT_BATCH_SIZE placeholders.
 */
package com.renrerio.skills.storage

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.renrerio.skills.entity.DbEntity
import vc.rux.kotan.mapFirstIntAndClose
import vc.rux.kotan.queryAndMap
import vc.rux.kotan.queryCursor
import vc.rux.kotan.queryFirstAndMap
import vc.rux.kotan.transaction
import kotlin.math.floor

/**
 * DAOs common methods holder
 */
abstract class DAOBase<T : DbEntity>(
    protected var tableName: String
) {
    /**
     * The log tag is the runtime subclass name, so each DAO logs under its own tag.
     */
    protected val TAG = this::class.java.simpleName
    val SELECT_BATCH_SIZE = 500
    protected val readableDb: SQLiteDatabase get() = Database.readableDatabase
    protected val writableDb: SQLiteDatabase get() = Database.writableDatabase


    /**
     * Returns the new row id; insertOrThrow raises an exception on a constraint failure instead of
     * returning -1.
     */
    fun insert(entity: DbEntity) = writableDb
        .transaction { it.insertOrThrow(tableName, null, entity.toContentValues()).toLong() }


    fun nuke() = writableDb.delete(tableName, null, null)

    fun count(): Int = readableDb.queryCursor(tableName, arrayOf("COUNT(*)")).mapFirstIntAndClose(0)

    /**
     * Runs f, logs the elapsed wall-clock milliseconds at debug level and returns f's result
     * unchanged; if f throws, nothing is logged.
     */
    fun <T> measureTime(operationName: String, f: () -> T): T {
        val ts = System.currentTimeMillis()
        val result = f()
        Log.d(TAG, "Time measurement for $operationName: ${System.currentTimeMillis() - ts}ms")
        return result
    }

    /**
     * Inserts only when the update matched no row; the result is false only when that insert
     * returns -1.
     */
    fun updateOrInsert(db: SQLiteDatabase, entity: T, key: String, value: String): Boolean {
        val cValues = entity.toContentValues()
        val updatedRows = db
            .update(tableName, cValues, "$key = ?", arrayOf(value))
        return if (updatedRows == 0) -1L != db.insert(tableName, null, cValues) else true
    }

    protected fun <T> getByStringIds(
        list: List<String>,
        idKey: String,
        mapper: (Cursor) -> T
    ): List<T> {
        val result = ArrayList<T>(list.size)
        // ids are queried in batches of SELECT_BATCH_SIZE
        (0..floor(list.size.toDouble() / SELECT_BATCH_SIZE).toInt()).forEach { i ->
            val bounds = SELECT_BATCH_SIZE * i to (SELECT_BATCH_SIZE * (i + 1))
            // The upper bound is clamped to the list size so that the final partial batch stays in
            // range.
            val subList = list.subList(bounds.first, minOf(bounds.second, list.lastIndex + 1))
            // Each id gets its own placeholder, so three ids give "IN (?,?,?)".
            val inClause = "IN (${("?".repeat(subList.size).toCharArray().joinToString(","))})"
            result.addAll(
                readableDb.queryAndMap(
                    tableName,
                    selection = "$idKey $inClause",
                    selectionArgs = subList.toTypedArray(),
                    mapper = mapper
                )
            )
        }
        return result
    }

    /**
     * When no row matches, the result is default, which is null unless given.
     */
    protected fun <T : Any> getByStringId(
        stringId: String,
        idKey: String,
        mapper: (Cursor) -> T,
        default: T? = null
    ): T? = readableDb
        .queryFirstAndMap(
            tableName,
            selection = "$idKey == ?",
            selectionArgs = arrayOf(stringId),
            limit = "1",
            default = default,
            mapper = mapper
        )
}

package vc.rux.kotan

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Column values by column name; the forms without a default throw for a missing column.
 */
fun Cursor.getString(column: String): String = getString(getColumnIndexOrThrow(column))
/**
 * These throw IllegalArgumentException when the column is missing.
 */
fun Cursor.getInt(column: String): Int = getInt(getColumnIndexOrThrow(column))
fun Cursor.getLong(column: String): Long = getLong(getColumnIndexOrThrow(column))
fun Cursor.getShort(column: String): Short = getShort(getColumnIndexOrThrow(column))

/**
 * The default stands for a missing column and for SQL NULL.
 */
fun Cursor.getString(column: String, default: String?): String? =
    getColumnIndex(column).let { if (it < 0 || isNull(it)) default else getString(it) }

fun Cursor.getInt(column: String, default: Int?): Int? =
    getColumnIndex(column).let { if (it < 0 || isNull(it)) default else getInt(it) }

/**
 * Reads the first column of the first row as an Int and closes the cursor; default when there is
 * no row.
 */
fun Cursor.mapFirstIntAndClose(default: Int): Int = use {
    // A NULL in the first column also gives default; use closes the cursor even when reading
    // throws.
    if (it.moveToFirst() && !it.isNull(0)) it.getInt(0) else default
}

/**
 * Runs block in a transaction that is committed when block returns and rolled back when it throws.
 */
fun <T> SQLiteDatabase.transaction(block: (SQLiteDatabase) -> T): T {
    // setTransactionSuccessful is reached only when block returns, so endTransaction commits then
    // and rolls back on a throw.
    beginTransaction()
    try {
        val result = block(this)
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}

/**
 * A query without GROUP BY or HAVING; null arguments keep the SQLite defaults.
 */
fun SQLiteDatabase.queryCursor(
    table: String,
    columns: Array<String>? = null,
    selection: String? = null,
    selectionArgs: Array<String>? = null,
    orderBy: String? = null,
    limit: String? = null
): Cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, limit)

/**
 * Maps every row of the query with mapper and closes the cursor.
 */
fun <T> SQLiteDatabase.queryAndMap(
    table: String,
    columns: Array<String>? = null,
    selection: String? = null,
    selectionArgs: Array<String>? = null,
    orderBy: String? = null,
    mapper: (Cursor) -> T
): List<T> = queryCursor(table, columns, selection, selectionArgs, orderBy).use {
    // Sized from the row count.
    val result = ArrayList<T>(it.count)
    // The cursor starts before the first row, so moveToNext visits every row.
    while (it.moveToNext()) result.add(mapper(it))
    result
}

/**
 * Maps the first row of the query, or gives default when there is none; the cursor is closed.
 */
fun <T : Any> SQLiteDatabase.queryFirstAndMap(
    table: String,
    selection: String? = null,
    selectionArgs: Array<String>? = null,
    orderBy: String? = null,
    limit: String? = null,
    default: T? = null,
    mapper: (Cursor) -> T
): T? = queryCursor(table, null, selection, selectionArgs, orderBy, limit).use {
    // Only the first row is mapped; default is null unless given.
    if (it.moveToFirst()) mapper(it) else default
}

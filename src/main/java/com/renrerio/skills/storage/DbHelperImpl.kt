/*
 * Opens the app database and builds its schema from the SQL statements each entity type provides.
 * Creation and every version upgrade both drop all listed tables and recreate them, so an upgrade
 * discards stored rows. The top-level Database value builds the helper on first access and creates
 * the chat DAOs alongside it.
 */
package com.renrerio.skills.storage

import android.database.sqlite.SQLiteDatabase
import com.renrerio.skills.AppBase
import com.renrerio.skills.entity.DbCommunity
import com.renrerio.skills.entity.DbDialog
import com.renrerio.skills.entity.DbDialogCommunity
import com.renrerio.skills.entity.DbMessage
import com.renrerio.skills.entity.DbProfile

/**
 * Helper class to manage database creation and version management.
 */
class DbHelperImpl(
    val app: AppBase
) : SQLiteOpenHelperWrapper(app, "db.db", SCHEMA_VERSION) {
    val TAG = DbMessage::class.java.simpleName

    /**
     * dropTables removes only the tables named here.
     */
    val allTables = arrayOf(
        DbMessage.TABLE_NAME,
        DbDialog.TABLE_NAME,
        DbCommunity.TABLE_NAME,
        DbDialogCommunity.TABLE_NAME,
        DbProfile.TABLE_NAME
    )

    override fun onCreate(db: SQLiteDatabase
    ) {
        // Dropping first lets onCreate also serve as the reset path that onUpgrade calls.
        dropTables(db)
        createTables(db)
    }

    override fun onUpgrade(
        sqLiteDatabase: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
        onCreate(sqLiteDatabase)
    }

    private fun dropTables(db: SQLiteDatabase) =
        allTables.forEach { table -> db.execSQL("DROP TABLE IF EXISTS $table") }

    fun createTables(db: SQLiteDatabase) {
        // Each schema entry holds several statements, which are executed in order.
        getSchemas().forEach { it.forEach(db::execSQL) }
    }

    fun getSchemas() = arrayOf(
        DbMessage.getSchema(),
        DbDialog.getSchema(),
        DbCommunity.getSchema(),
        DbDialogCommunity.getSchema(),
        DbProfile.schema
    )

    companion object {
        // Raising this number makes the next open call onUpgrade, which rebuilds every table.
        const val SCHEMA_VERSION = 5
    }
}

val Database: DbHelperImpl by lazy {
    DbHelperImpl(AppBase.instance).also {
        // chat DAOs are instantiated together with the database
        ChatMessageDAOImpl()
        ChatDialogDAOImpl()
    }
}

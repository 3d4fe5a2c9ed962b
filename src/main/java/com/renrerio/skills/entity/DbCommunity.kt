/*
 * Maps a community to and from rows of one SQLite table. A row is built either from a Cursor
 * through MAPPER or from a CommunityEntity, which is then also stored whole as JSON.
 * toContentValues writes the columns back. getSchema supplies the statements that create the
 * table.
 */
package com.renrerio.skills.entity

import android.content.ContentValues
import android.database.Cursor
import com.renrerio.skills.misc.or
import vc.rux.kotan.getInt
import vc.rux.kotan.getString

class DbCommunity constructor(
    val communityId: String,

    val name: String,

    val picture: String,

    val status: String,

    val managerId: String,

    override var _id: Int = 0,

    private val json: String? = null

) : DbEntity {

    /**
     * Parsed only on first access and then kept; stays null when the row has no JSON or the JSON
     * is empty.
     */
    private val full: CommunityEntity? by lazy {
        if (json.isNullOrEmpty()) null
        else {
            gson.get().fromJson(json.or("{}"), CommunityEntity::class.java)
        }
    }

    companion object {
        val TABLE_NAME = "Community"
        val COL_ID = DEFAULT_ID_NAME
        val COL_COMMUNITY_ID = "communityId"
        val COL_MANAGER_ID = "managerId"
        val COL_PICTURE = "picture"
        val COL_NAME = "name"
        val COL_STATUS = "status"
        val COL_JSON = "json"

        /**
         * Reads each field by column name, so the cursor is expected to carry all seven columns.
         */
        val MAPPER = { c: Cursor ->
            DbCommunity(
                communityId = c.getString(COL_COMMUNITY_ID),
                managerId = c.getString(COL_MANAGER_ID),
                picture = c.getString(COL_PICTURE),
                name = c.getString(COL_NAME),
                status = c.getString(COL_STATUS),
                json = c.getString(COL_JSON),
                _id = c.getInt(COL_ID)
            )
        }

        /**
         * Returns the table statement first and the index statement second, and they run in that
         * order because the index refers to the table. The column list is joined as "(a,\nb,...)"
         * after the table name. The unique index allows only one row for each communityId.
         */
        fun getSchema() = arrayOf(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME """.trimIndent() +
                    arrayOf(
                        "$COL_ID INTEGER NOT NULL",
                        "$COL_COMMUNITY_ID CHAR(24) NOT NULL",
                        "$COL_MANAGER_ID CHAR(24) NOT NULL",
                        "$COL_PICTURE TEXT NOT NULL",
                        "$COL_NAME STRING NOT NULL",
                        "$COL_STATUS CHAR(10) NOT NULL",
                        "$COL_JSON TEXT NOT NULL",
                        "PRIMARY KEY ($COL_ID DESC)"
                    ).joinToString(",\n", "(", ")")
            ,
            """
            CREATE UNIQUE INDEX `community_communityId_index` ON `$TABLE_NAME` (`$COL_COMMUNITY_ID`)
        """.trimIndent()
        )
    }

    /**
     * Copies logo into picture and state into status, and keeps the full entity as JSON; _id stays
     * 0.
     */
    constructor(community: CommunityEntity) : this(
        communityId = community.id,
        name = community.name,
        picture = community.logo,
        status = community.state,
        managerId = community.managerId,
        json = gson.get().toJson(community)
    )

    /**
     * Puts six columns; _id is not written.
     */
    override fun toContentValues() = ContentValues().apply {
        put(COL_NAME, name)
        put(COL_PICTURE, picture)
        put(COL_STATUS, status)
        put(COL_COMMUNITY_ID, communityId)
        put(COL_MANAGER_ID, managerId)
        put(COL_JSON, json)
    }

}

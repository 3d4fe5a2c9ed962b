/*
 * Maps one user's profile to and from a row of the local Profile table. Writes go through
 * toContentValues, reads come back through MAPPER from a Cursor, and schema holds the statements
 * that create the table and its unique userId index. A profile can also be built from, or turned
 * back into, a BasicProfile, with the excuse id list kept as a single text column.
 */
package com.renrerio.skills.entity

import android.content.ContentValues
import android.database.Cursor
import vc.rux.kotan.getInt
import vc.rux.kotan.getString

class DbProfile(

    val userId: String,

    val displayName: String = "",

    val userpic: String = "",

    val distance: Int? = null,

    val role: String? = null,

    private var excuseIdsString: String? = null,

    ) : DbEntity {

    /**
     * Row id that stays 0 on new objects, because toContentValues leaves it out and the
     * autoincrement column assigns it; only MAPPER fills it in.
     */
    override var _id: Int = 0

    var user: BasicProfile? = null

    override fun toContentValues() = ContentValues().apply {

        put(COL_NAME, displayName)
        put(COL_USER_ID, userId)
        put(COL_USERPIC, userpic)
        put(COL_DISTANCE, distance)
        put(COL_ROLE, role)
        put(COL_EXCUSE_IDS, excuseIdsString)

    }

    fun toBasicProfile() = BasicProfile(
        userId,
        displayName,
        "",
        userpic,
        userpic,
        excuseIds,
        null,
        null,
        null,
        role = role
    )

    /**
     * Stored as one comma-joined string; an empty list is saved as null, and null reads back as an
     * empty list.
     */
    var excuseIds: List<String>
        get() = excuseIdsString?.split(',').orEmpty()
        set(x) {
            // Example: ["a","b"] is stored as "a,b"; an id that itself contains a comma would read
            // back as two ids.
            excuseIdsString = x.joinToString(",").takeIf { it.isNotEmpty() }
        }

    constructor(user: BasicProfile): this (
        userId = user.id,
        displayName = user.name,
        userpic = user.userpic.orEmpty(),
        distance = user.distance,
        role = user.role
    ) {
        // Runs after the primary constructor, so interests pass through the setter's joining; null
        // interests end up as a null column.
        excuseIds = user.interests.orEmpty()
    }

    companion object {

        const val TABLE_NAME = "Profile"
        const val COL_ID = "_id"
        const val COL_NAME = "name"
        const val COL_USERPIC = "userpic"
        const val COL_DISTANCE = "distance"
        const val COL_ROLE = "role"
        const val COL_USER_ID = "userId"
        const val COL_EXCUSE_IDS = "excuseIds"

        /**
         * Rebuilt on each access; the table statement must run before the index, and the index
         * rejects a second row with the same userId.
         */
        val schema: Array<String>
            get() = arrayOf(

                "CREATE TABLE IF NOT EXISTS $TABLE_NAME " +

                arrayOf(

                    "$COL_ID INTEGER PRIMARY KEY AUTOINCREMENT",

                    "$COL_USER_ID CHAR(24) NOT NULL",

                    "$COL_NAME TEXT NOT NULL",
                    "$COL_USERPIC TEXT NOT NULL",
                    "$COL_DISTANCE INT DEFAULT NULL",
                    "$COL_ROLE CHAR(20) DEFAULT NULL",
                    "$COL_EXCUSE_IDS TEXT DEFAULT NULL",

                    ).joinToString(",\n", "(", ")"),

                "CREATE UNIQUE INDEX `profile_userId_index` ON `$TABLE_NAME` (`$COL_USER_ID`)"

            )

        val MAPPER: (Cursor) -> DbProfile = {
            DbProfile(
                userId = it.getString(COL_USER_ID),
                displayName = it.getString(COL_NAME),
                userpic = it.getString(COL_USERPIC),
                distance = it.getInt(COL_DISTANCE, null),
                role = it.getString(COL_ROLE, null),
                excuseIdsString = it.getString(COL_EXCUSE_IDS, null)
            ).apply{
                _id = it.getInt(COL_ID)
            }
        }

    }

}

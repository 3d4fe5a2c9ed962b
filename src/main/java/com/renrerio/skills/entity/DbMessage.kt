/*
 * Maps one chat message between a Kotlin object and a row of the ChatMessage table. Instances come
 * from a UserMessage, or from a cursor row through MAPPER, and go back to storage through
 * toContentValues. The optional extra block is kept as JSON in extraMeta: the delegate parses it
 * on first read, and it is written back only when it holds something. getSchema supplies the DDL
 * that matches the column constants, and equality and ordering use the row id, messageId and
 * timestamp.
 */
package com.renrerio.skills.entity

import android.content.ContentValues
import android.database.Cursor
import android.provider.BaseColumns
import com.meldevel.common.MessageTypes
import com.renrerio.skills.storage.MyProfile
import java.io.Serializable
import java.util.Date
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import vc.rux.kotan.getInt
import vc.rux.kotan.getLong
import vc.rux.kotan.getShort
import vc.rux.kotan.getString

class DbMessage(
    val messageId: String,
    val companionId: String,
    val outgoing: Boolean,
    val timestamp: Date,
    val text: String = "",
    val type: Int = MessageTypes.TEXT,
    val status: Short = 0,
    val venueId: String? = null,
    val communityId: String? = null,
    val dialogId: String? = null,
    private val extraData: String? = null
) : DbEntity, Comparable<DbMessage>
{
    /**
     * Row id; 0 means no database row is known yet, which equals() relies on. MAPPER fills it
     * after construction.
     */
    override var _id = 0

    /**
     * Reads parse extraData lazily through ExtraDelegate; assigning replaces the parsed value
     * without touching extraData.
     */
    var extra by ExtraDelegate()

    /**
     * outgoing is true when userId1 differs from the companion id that MyProfile.getCompanion
     * returns for the two user ids.
     */
    constructor(msg: UserMessage) : this(
        msg.id,
        MyProfile.getCompanion(msg.userId1, msg.userId2 ?: ""),
        msg.userId1 != MyProfile.getCompanion(msg.userId1, msg.userId2 ?: ""),
        msg.timestamp,
        msg.text ?: "",
        msg.type,
        0,
        msg.venueId,
        msg.communityId,
        msg.dialogId)
    {
        // Builds extra directly from the message rather than from JSON, since extraData is null on
        // this path.
        extra = Extra(msg)
    }

    val hasText get() = text.isNotEmpty()

    val hasVenue get() = !venueId.isNullOrEmpty()

    /**
     * Order is reversed so that newer messages sort first: with a at 10 and b at 20,
     * a.compareTo(b) is 20.compareTo(10), which is positive, so a sorts after b.
     */
    override fun compareTo(other: DbMessage) = other.timestamp.compareTo(timestamp)

    override fun toContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put(COL_MESSAGE_ID, messageId)
        cv.put(COL_COMPANION_ID, companionId)
        cv.put(COL_OUTGOING, outgoing)
        cv.put(COL_TIMESTAMP, timestamp.time)
        cv.put(COL_TEXT, text)
        cv.put(COL_TYPE, type)
        cv.put(COL_STATUS, status)
        cv.put(COL_VENUE_ID, venueId)
        cv.put(COL_COMMUNITY_ID, communityId)
        cv.put(COL_DIALOG_ID, dialogId)
        // Stores null when extra is absent or empty, so blank extras leave extraMeta NULL.
        cv.put(COL_EXTRA_META, extra?.toOptionalJSON())
        return cv
    }

    override fun equals(other: Any?): Boolean {
        if (other is DbMessage) {
            // Two persisted rows with the same id are equal; otherwise, including unsaved messages
            // with _id 0, messageId decides.
            return if (_id != 0 && other._id != 0 && _id == other._id) true
            else messageId == other.messageId
        } else return false
    }

    override fun hashCode() = messageId.hashCode()

    // Parses extraData lazily on first read.
    private inner class ExtraDelegate :
        ReadWriteProperty<DbMessage, Extra?>, Serializable
    {
        // Cache of the parsed value. A null result is not cached, so a blank extraData is checked
        // again on each read.
        private var evaluatedExtra: Extra? = null

        override fun getValue(thisRef: DbMessage, property: KProperty<*>): Extra? {
            if (evaluatedExtra == null) evaluatedExtra = Extra.fromRawJSON(extraData)
            return evaluatedExtra
        }

        override fun setValue(thisRef: DbMessage, property: KProperty<*>, value: Extra?) {
            evaluatedExtra = value
        }
    }

    class Extra(msg: UserMessage) : Serializable {
        val communityStatus = msg.communityStatus

        /**
         * Empty exactly when communityStatus is null or "".
         */
        fun isEmpty() = communityStatus.isNullOrEmpty()

        fun toOptionalJSON(): String? = if (isEmpty()) null else gson.get().toJson(this)

        companion object {
            fun fromRawJSON(rawJSON: String?): Extra? {
                // Null or blank input gives null instead of calling the parser.
                return if (rawJSON.isNullOrBlank()) null else gson.get().fromJson(rawJSON, Extra::class.java)
            }
        }
    }

    companion object {
        const val TABLE_NAME = "ChatMessage"

        const val COL_ID = BaseColumns._ID
        const val COL_MESSAGE_ID = "messageId"
        const val COL_COMPANION_ID = "companionId"
        const val COL_OUTGOING = "isOutgoing"
        const val COL_TIMESTAMP = "timestamp"
        const val COL_TEXT = "text"
        const val COL_TYPE = "type"
        const val COL_STATUS = "status"
        const val COL_VENUE_ID = "venueId"
        const val COL_COMMUNITY_ID = "communityId"
        const val COL_DIALOG_ID = "dialogId"
        const val COL_EXTRA_META = "extraMeta"

        /**
         * These appear only in the schema; COL_ALL, MAPPER and toContentValues do not reference
         * them.
         */
        const val COL_EXTRA_INT = "extraInt"
        const val COL_EXTRA_TEXT = "extraString"

        /**
         * Projection for queries whose rows go through MAPPER, which looks columns up by name, so
         * their order here does not matter.
         */
        val COL_ALL = arrayOf(
            COL_ID,
            COL_MESSAGE_ID,
            COL_COMPANION_ID,
            COL_OUTGOING,
            COL_TIMESTAMP,
            COL_TEXT,
            COL_TYPE,
            COL_STATUS,
            COL_VENUE_ID,
            COL_COMMUNITY_ID,
            COL_DIALOG_ID,
            COL_EXTRA_META)

        /**
         * Outgoing is stored as an integer and read as true only for 1, and type is read as a
         * short and widened. The four nullable columns are read with a null default.
         */
        val MAPPER: (Cursor) -> DbMessage = {
            DbMessage(
                it.getString(COL_MESSAGE_ID),
                it.getString(COL_COMPANION_ID),
                it.getInt(COL_OUTGOING) == 1,
                Date(it.getLong(COL_TIMESTAMP)),
                it.getString(COL_TEXT),
                it.getShort(COL_TYPE).toInt(),
                it.getShort(COL_STATUS),
                it.getString(COL_VENUE_ID, null),
                it.getString(COL_COMMUNITY_ID, null),
                it.getString(COL_DIALOG_ID, null),
                it.getString(COL_EXTRA_META, null)
            ).apply {
                // Set inside apply because _id is not a constructor parameter.
                _id = it.getInt(COL_ID)
            }
        }

        /**
         * Returns the statements in execution order: the table, whose primary key is the row id,
         * and then indexes on timestamp, companionId and dialogId.
         */
        fun getSchema(): Array<String> {
            return arrayOf(
                "CREATE TABLE IF NOT EXISTS $TABLE_NAME " + arrayOf(
                    "$COL_ID INTEGER NOT NULL",
                    "$COL_MESSAGE_ID CHAR(24) NOT NULL UNIQUE",
                    "$COL_COMPANION_ID CHAR(24) NOT NULL",
                    "$COL_OUTGOING BOOLEAN NOT NULL",
                    "$COL_TYPE SHORT NOT NULL",
                    "$COL_STATUS SHORT NOT NULL",
                    "$COL_TEXT TEXT NOT NULL",
                    "$COL_TIMESTAMP LONG NOT NULL",
                    "$COL_VENUE_ID STRING DEFAULT NULL",
                    "$COL_COMMUNITY_ID STRING DEFAULT NULL",
                    "$COL_DIALOG_ID STRING DEFAULT NULL",
                    "$COL_EXTRA_META TEXT DEFAULT NULL",
                    "$COL_EXTRA_INT INT DEFAULT NULL",
                    "$COL_EXTRA_TEXT TEXT DEFAULT NULL",
                    "PRIMARY KEY ($COL_ID DESC)"
                ).joinToString(",\n", "(", ")"),
                "CREATE INDEX `msg_timestamp_index` ON `$TABLE_NAME` (`$COL_TIMESTAMP` DESC)",
                "CREATE INDEX `msg_companionId_index` ON `$TABLE_NAME` (`$COL_COMPANION_ID`)",
                "CREATE INDEX `msg_dialogId_index` ON `$TABLE_NAME` (`$COL_DIALOG_ID`)"
            )
        }
    }
}

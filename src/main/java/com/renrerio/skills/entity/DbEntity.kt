/*
 * Common contract for stored rows: a numeric id plus column values for writing.
 */
package com.renrerio.skills.entity

import android.content.ContentValues
import java.io.Serializable

interface DbEntity : Serializable {
    val _id: Int

    fun toContentValues(): ContentValues
}

/*
 * Server-tunable limits kept in the "dynamicSettings" preferences. update copies any non-null
 * interest bounds into minExcuses and maxExcuses and stamps today's date, so needUpdate stays
 * false until the calendar day changes.
 */
package com.renrerio.skills

import com.renrerio.skills.entity.ResponseConfiguration
import java.util.Date
import vc.rux.kotan.Preferences

object DynamicConfiguration : Preferences(AppBase.instance, "dynamicSettings") {
    var minExcuses: Int by IntValue(5)
    var maxExcuses: Int by IntValue(7)
    var lastUpdate: String by StringValue("")

    fun update(cfg: ResponseConfiguration) {
        // A null field leaves the stored value unchanged.
        cfg.minInterests?.let { minExcuses = it }
        cfg.maxInterests?.let { maxExcuses = it }
        lastUpdate = formatLastUpdate()
    }

    val needUpdate: Boolean
        get() = lastUpdate != formatLastUpdate()

    /**
     * Built from the deprecated Date getters: day of month, zero-based month and years since 1900,
     * in local time.
     */
    private fun formatLastUpdate(d: Date = Date())
            = "${d.date}/${d.month}/${d.year}"

    override fun toString()
            = "DynamicConfiguration: minExcuses: $minExcuses, maxExcuses: $maxExcuses, lastUpdate: $lastUpdate"
}

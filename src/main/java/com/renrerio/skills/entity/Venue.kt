/*
 * A serializable data model for a venue: coordinates, optional contacts, pictures, and either
 * weekly opening hours or event dates, with isPlace and isEvent testing the type string. Weekly
 * hours hold one optional TimeSpan per day, and today picks the one for the current calendar day.
 * A TimeSpan parses its two time strings when built and turns its bounds into Dates on the current
 * day.
 */
package com.renrerio.skills.entity

import java.io.Serializable
import java.util.Calendar
import java.util.Date

data class Venue(
        val id: String,
        val name: String,
        val type: String,
        val location: Location,
        val contacts: Contacts?,
        val pictures: List<Picture>,
        val place: Place?,
        val event: Event?
) : Serializable {

    data class Location(
            val latitude: Double,
            val longitude: Double,
            val address: String?
    ) : Serializable

    data class Contacts(
            val website: String?,
            val phone: String?,
            val email: String?,
            val twitter: String?,
            val facebook: String?
    ) : Serializable

    data class Picture(
            val url: String,
            val size: String?
    ) : Serializable

    data class Place(
            val hours: PlaceHours
    ) : Serializable

    data class PlaceHours(
            var mon: TimeSpan? = null,
            var tue: TimeSpan? = null,
            var wed: TimeSpan? = null,
            var thu: TimeSpan? = null,
            var fri: TimeSpan? = null,
            var sat: TimeSpan? = null,
            var sun: TimeSpan? = null
    ) : Serializable {

        // Calendar.DAY_OF_WEEK starts the week on Sunday
        val today: TimeSpan?
            get() = when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                Calendar.SUNDAY -> sun
                Calendar.MONDAY -> mon
                Calendar.TUESDAY -> tue
                Calendar.WEDNESDAY -> wed
                Calendar.THURSDAY -> thu
                Calendar.FRIDAY -> fri
                Calendar.SATURDAY -> sat
                else -> null
            }

    }

    class TimeSpan : Serializable {

        var fromHours = 0
        var fromMinutes = 0

        /**
         * Null only after the private constructor; true after a full parse, false if any step
         * threw.
         */
        var valid: Boolean? = null

        /**
         * These defaults remain only where parsing throws before reaching them, and by then
         * fromHours may already be overwritten.
         */
        var toHours = 24
        var toMinutes = 60

        var timeFrom = ""
        var timeTo = ""

        private constructor() {

        }

        constructor(timeFrom: String, timeTo: String) {
            this.timeFrom = timeFrom
            this.timeTo = timeTo
            init()
        }

        private fun init() {
            try {
                // Splitting "09:30" or "09.30" gives ["09","30"], so 9 and 30; "9" alone throws on
                // t[1] and "ab:cd" throws on toInt, both caught below.
                val t = timeFrom.split(':', '.')
                this.fromHours = t[0].toInt()
                this.fromMinutes = t[1].toInt()
                val u = timeTo.split(':', '.')
                this.toHours = u[0].toInt()
                this.toMinutes = u[1].toInt()
                this.valid = true
            } catch (e: Exception) {
                this.valid = false
            }
        }

        /**
         * Only the hour and minute are replaced, so the seconds and milliseconds of now remain,
         * and a lenient Calendar rolls the defaults 24:60 over to 01:00 the next day.
         */
        private fun makeTodayTime(hours: Int, minutes: Int) : Date {
            val c = Calendar.getInstance()
            c[Calendar.HOUR_OF_DAY] = hours
            c[Calendar.MINUTE] = minutes
            return c.time
        }

        /**
         * Each read builds a new Date from the current clock.
         */
        val todayFrom: Date get() = makeTodayTime(this.fromHours, this.fromMinutes)
        val todayTo: Date get() = makeTodayTime(this.toHours, this.toMinutes)
    }

    data class Event(
            val dateStart: Date?,
            val dateEnd: Date?
    ) : Serializable

    val isPlace: Boolean get() = this.type == "place"

    val isEvent: Boolean get() = this.type == "event"
}

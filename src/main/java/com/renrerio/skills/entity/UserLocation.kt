package com.renrerio.skills.entity

import android.location.Location
import com.renrerio.skills.location.reduceAccuracy
import java.io.Serializable
import java.util.Date

data class UserLocation(
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val accuracy: Double = 0.0,
    val timestamp: Date = Date()
) : Serializable {

    // The timestamp is not compared, only the position and its accuracy.
    override fun equals(other: Any?): Boolean {
        // The is check also rejects null, so the explicit null test is redundant.
        return other != null && other is UserLocation
               && latitude == other.latitude && longitude == other.longitude
               && accuracy == other.accuracy
    }

    /**
     * The hash XORs only the fields that equals compares, so two locations that differ only in
     * timestamp still hash alike.
     */
    override fun hashCode(): Int {
        return latitude.hashCode() xor longitude.hashCode() xor accuracy.hashCode()
    }
}

/**
 * The location to report: coordinates rounded by reduceAccuracy, with the fix's accuracy and time.
 */
fun userLocationFactory(location: Location) = UserLocation(
    longitude = reduceAccuracy(location.longitude),
    latitude = reduceAccuracy(location.latitude),
    accuracy = location.accuracy.toDouble(),
    timestamp = Date(location.time)
)

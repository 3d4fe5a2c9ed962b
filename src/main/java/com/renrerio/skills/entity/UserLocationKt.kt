package com.renrerio.skills.entity

import android.location.Location
import com.renrerio.skills.location.reduceAccuracy
import java.util.Date

/**
 * The location to report: coordinates rounded by reduceAccuracy, with the fix's accuracy and time.
 */
fun userLocationFactory(location: Location) = UserLocation(
    longitude = reduceAccuracy(location.longitude),
    latitude = reduceAccuracy(location.latitude),
    accuracy = location.accuracy.toDouble(),
    timestamp = Date(location.time)
)

package com.meldevel.common

// Below 500 gives 0, below 1000 rounds down to hundreds, otherwise rounds down to thousands.
fun reduceAccuracy(coordinate: Int): Int {

    // Negative input also gives 0.
    if (coordinate < 500) {
        return 0
    } else if (coordinate < 1000) {
        // For example 750 gives 700.
        return (coordinate / 100) * 100
    }
    // For example 12345 gives 12000.
    return (coordinate / 1000) * 1000

}

/**
 * Truncates to Int first, so fractions drop: 1234.9 gives 1000.0 and 999.9 gives 900.0.
 */
fun reduceAccuracy(distance: Double): Double {

    if (distance.toInt() < 500) {
        return 0.0
    } else if (distance.toInt() < 1000) {
        return  ((distance.toInt() / 100) * 100).toDouble()
    }
    return ((distance.toInt() / 1000) * 1000).toDouble()
}

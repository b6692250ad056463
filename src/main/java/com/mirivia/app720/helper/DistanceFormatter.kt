/*
 * Computes straight-line distances with the platform's Location.distanceBetween and formats them
 * in metres or kilometres.
 */
package com.mirivia.app720.helper

import android.content.Context
import android.location.Location
import com.mirivia.tribe_bnb.R

object DistanceFormatter {
    /**
     * Distance in metres between two points.
     */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        // Truncates toward zero, so 999.9 m gives 999 and stays in metres.
        return results[0].toInt()
    }

    /**
     * "350 m" under one kilometre, else "1,2 km".
     */
    fun format(context: Context, lat1: Double, lon1: Double, lat2: Double, lon2: Double): CharSequence {
        val metres = distance(lat1, lon1, lat2, lon2)
        return if (metres < 1000) {
            context.getString(R.string.distance_m, metres)
        } else {
            // Divided as a float so that 1234 m passes 1.234 to the string format.
            context.getString(R.string.distance_km, metres / 1000f)
        }
    }
}

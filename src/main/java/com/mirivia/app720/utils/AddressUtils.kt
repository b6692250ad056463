package com.mirivia.app720.utils

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.mirivia.db.entities.SheetAddress

object AddressUtils {
    /**
     * The address from its parts, "street, zipcode city"; null when it has none.
     */
    fun formatAddress(address: SheetAddress, context: Context): String? =
        listOf(address.street, listOfNotNull(address.zipcode, address.city).joinToString(" "))
            .filter { !it.isNullOrBlank() }.joinToString(", ").ifEmpty { null }

    /**
     * The address's coordinates, or null when it has none.
     */
    fun toLatLng(address: SheetAddress): LatLng? {
        val latitude = address.latitude ?: return null
        val longitude = address.longitude ?: return null
        return LatLng(latitude, longitude)
    }
}

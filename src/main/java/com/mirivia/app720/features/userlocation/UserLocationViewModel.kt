/*
 * Keeps the latest device location in LiveData for as long as the view model lives. Construction
 * checks the permissions and subscribes this object to every enabled provider. Each callback
 * overwrites the value, and onCleared unsubscribes.
 */
package com.mirivia.app720.features.userlocation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The device location, from the platform's location service, once the location permission is
 * granted. Without the permission the value stays null.
 */
class UserLocationViewModel(application: Application) : AndroidViewModel(application), LocationListener {
    private val locationManager =
        application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val locationLiveData = MutableLiveData<Location?>()

    val location: LiveData<Location?>
        get() = locationLiveData

    init {
        startUpdates()
    }

    @SuppressLint("MissingPermission")
    private fun startUpdates() {
        // Either the fine or the coarse permission is enough to try.
        val granted = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!granted) return
        // getProviders(true) lists only providers enabled at this moment.
        for (provider in locationManager.getProviders(true)) {
            // A provider may need the fine permission while only the coarse one is granted.
            try {
                // A cached fix is used only while nothing is known yet, so the first provider that
                // has one wins. Later fixes arrive through onLocationChanged.
                locationManager.getLastKnownLocation(provider)?.let { if (locationLiveData.value == null) locationLiveData.value = it }
                // Asks for at least one minute (60000 ms) and 100 m between fixes. Delivery on the
                // main looper lets the callback set the LiveData value directly.
                locationManager.requestLocationUpdates(provider, 60000L, 100f, this, Looper.getMainLooper())
            } catch (e: SecurityException) {
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        // Whichever provider reports last wins; fixes are not compared for accuracy.
        locationLiveData.value = location
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    override fun onCleared() {
        // Unsubscribes from every provider so the location manager stops calling this view model.
        locationManager.removeUpdates(this)
        super.onCleared()
    }
}

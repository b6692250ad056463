package com.mirivia.app720.app.features.geofence

import androidx.lifecycle.ViewModel
import com.mirivia.app720.app.AppActivity

/** Geofencing is not used by this flavour: the model holds nothing. */
class GeofenceViewModel(activity: AppActivity) : ViewModel()

/*
 * Stand-in for AMap's location SDK (AMapLocationClient, AMapLocationClientOption,
 * AMapLocationListener, AMapLocation; the device's GPS and AMap's positioning servers): the
 * position is read from the system properties fleet.lat and fleet.lng at each fix (default: the
 * app's own default site, 34.7566100641 / 113.64964385). Without a location permission the fix
 * carries error code 12 and no position. Fixes reach the listener on the main looper: one for a
 * once-location option, else one every 2 s until stopLocation. onDestroy stops the client and
 * drops its listener.
 */
package com.amap.api.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation?)
}

class AMapLocationClientOption {
    var isOnceLocation = false
}

class AMapLocation : Location {
    var errorCode = 0
    var errorInfo = "success"

    constructor(provider: String) : super(provider)

    constructor(location: Location) : super(location) {
        if (location is AMapLocation) {
            errorCode = location.errorCode
            errorInfo = location.errorInfo
        }
    }

    companion object {
        const val ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12
    }
}

class AMapLocationClient(context: Context?) {
    private val context = context?.applicationContext ?: context
    private val handler = Handler(Looper.getMainLooper())
    private var listener: AMapLocationListener? = null
    private var option = AMapLocationClientOption()
    var isStarted = false
        private set

    private val tick = object : Runnable {
        override fun run() {
            if (!isStarted) return
            if (option.isOnceLocation) isStarted = false else handler.postDelayed(this, INTERVAL_MS)
            listener?.onLocationChanged(locate(context))
        }
    }

    fun setLocationListener(listener: AMapLocationListener?) {
        this.listener = listener
    }

    fun setLocationOption(option: AMapLocationClientOption?) {
        this.option = option ?: AMapLocationClientOption()
    }

    fun startLocation() {
        if (isStarted) return
        isStarted = true
        handler.post(tick)
    }

    fun stopLocation() {
        isStarted = false
        handler.removeCallbacks(tick)
    }

    fun onDestroy() {
        stopLocation()
        listener = null
    }

    companion object {
        const val DEFAULT_LAT = 34.7566100641
        const val DEFAULT_LNG = 113.64964385
        private const val INTERVAL_MS = 2000L

        /** One fix: the configured position, or a permission error when the app may not locate. */
        internal fun locate(context: Context?): AMapLocation {
            val fix = AMapLocation("lbs")
            fix.time = System.currentTimeMillis()
            val allowed = context == null || listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
            if (!allowed) {
                fix.errorCode = AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION
                fix.errorInfo = "location permission missing"
                return fix
            }
            fix.latitude = System.getProperty("fleet.lat")?.toDoubleOrNull() ?: DEFAULT_LAT
            fix.longitude = System.getProperty("fleet.lng")?.toDoubleOrNull() ?: DEFAULT_LNG
            fix.accuracy = 10f
            return fix
        }
    }
}

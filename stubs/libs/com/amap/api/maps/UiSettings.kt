/*
 * Stand-in for AMap's UiSettings (the map SDK's on-map controls): keeps the switches; the map
 * view draws a compass mark and a scale bar when those are on.
 */
package com.amap.api.maps

import android.view.View

class UiSettings internal constructor(private val view: View) {
    var isCompassEnabled = false
        set(value) {
            field = value
            view.invalidate()
        }
    var isScaleControlsEnabled = false
        set(value) {
            field = value
            view.invalidate()
        }
    var isZoomControlsEnabled = true
    var isRotateGesturesEnabled = true
}

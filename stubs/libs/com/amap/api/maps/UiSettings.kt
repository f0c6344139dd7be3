/*
 * Stand-in for AMap's UiSettings (switches for the native map's on-screen controls and
 * gestures): keeps what the app sets; the stand-in map draws no controls.
 */
package com.amap.api.maps

class UiSettings internal constructor() {
    var isCompassEnabled = false
    var isScaleControlsEnabled = false
    var isZoomControlsEnabled = true
    var isRotateGesturesEnabled = true
}

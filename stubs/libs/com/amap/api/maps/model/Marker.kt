/*
 * Stand-in for AMap's Marker and MarkerOptions (the map SDK's point overlays): the options collect
 * what the caller gives; a marker keeps its position, icon, anchor, snippet and attached object,
 * and asks its map to redraw or to show its info window. Position, snippet and object are
 * reachable both as properties and through set calls, as the app uses both.
 */
package com.amap.api.maps.model

import com.amap.api.maps.AMap

class MarkerOptions {
    internal var position: LatLng? = null
    internal var icon: BitmapDescriptor? = null
    internal var anchorU = 0.5f
    internal var anchorV = 1f
    internal var infoWindowEnable = true
    internal var snippet: String? = null

    fun position(latLng: LatLng?): MarkerOptions = apply { position = latLng }

    fun icon(descriptor: BitmapDescriptor?): MarkerOptions = apply { icon = descriptor }

    fun anchor(u: Float, v: Float): MarkerOptions = apply { anchorU = u; anchorV = v }

    fun infoWindowEnable(enabled: Boolean): MarkerOptions = apply { infoWindowEnable = enabled }

    fun snippet(text: String?): MarkerOptions = apply { snippet = text }
}

class Marker internal constructor(private val map: AMap, options: MarkerOptions) {
    val anchorU = options.anchorU
    val anchorV = options.anchorV
    val isInfoWindowEnable = options.infoWindowEnable
    var icon: BitmapDescriptor? = options.icon
        private set
    internal var zIndex = 0f

    var position: LatLng? = options.position
        @JvmName("positionAssign") set(value) {
            field = value
            map.changed()
        }

    fun setPosition(latLng: LatLng?) {
        position = latLng
    }

    var snippet: String? = options.snippet
        @JvmName("snippetAssign") set

    fun setSnippet(text: String?) {
        snippet = text
    }

    var `object`: Any? = null
        @JvmName("objectAssign") set

    fun setObject(value: Any?) {
        `object` = value
    }

    fun setIcon(descriptor: BitmapDescriptor?) {
        icon = descriptor
        map.changed()
    }

    fun setToTop() {
        zIndex = map.topZIndex() + 1
        map.changed()
    }

    fun showInfoWindow() = map.showInfoWindow(this)

    fun hideInfoWindow() {
        if (isInfoWindowShown) map.showInfoWindow(null)
    }

    val isInfoWindowShown: Boolean
        get() = map.infoWindowMarker === this
}

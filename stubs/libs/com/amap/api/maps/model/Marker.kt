/*
 * Stand-in for AMap's Marker and MarkerOptions (the map SDK's point overlays): the options collect
 * what the caller gives; a marker keeps its position, icon, anchor, snippet and attached object,
 * and asks its map to redraw or to show its info window. Position, snippet and object are
 * reachable both as properties and through set/get calls, as the app uses both.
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
    private var pos: LatLng? = options.position
    private var snip: String? = options.snippet
    private var tag: Any? = null
    val anchorU = options.anchorU
    val anchorV = options.anchorV
    val isInfoWindowEnable = options.infoWindowEnable
    var icon: BitmapDescriptor? = options.icon
        private set
    internal var zIndex = 0f

    var position: LatLng?
        @JvmName("positionValue") get() = pos
        @JvmName("positionAssign") set(value) = setPosition(value)

    fun getPosition(): LatLng? = pos

    fun setPosition(latLng: LatLng?) {
        pos = latLng
        map.changed()
    }

    var snippet: String?
        @JvmName("snippetValue") get() = snip
        @JvmName("snippetAssign") set(value) = setSnippet(value)

    fun getSnippet(): String? = snip

    fun setSnippet(text: String?) {
        snip = text
    }

    var `object`: Any?
        @JvmName("objectValue") get() = tag
        @JvmName("objectAssign") set(value) = setObject(value)

    fun getObject(): Any? = tag

    fun setObject(value: Any?) {
        tag = value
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

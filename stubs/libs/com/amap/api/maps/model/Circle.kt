/*
 * Stand-in for AMap's Circle and CircleOptions (the map SDK's circle overlays): a circle keeps its
 * center, radius in metres and colours; changing them redraws the map, remove takes it off.
 */
package com.amap.api.maps.model

import com.amap.api.maps.AMap

class CircleOptions {
    internal var center: LatLng? = null
    internal var radius = 0.0
    internal var strokeWidth = 10f
    internal var strokeColor = 0xFF000000.toInt()
    internal var fillColor = 0

    fun center(latLng: LatLng?): CircleOptions = apply { center = latLng }

    fun radius(metres: Double): CircleOptions = apply { radius = metres }

    fun strokeWidth(width: Float): CircleOptions = apply { strokeWidth = width }

    fun strokeColor(color: Int): CircleOptions = apply { strokeColor = color }

    fun fillColor(color: Int): CircleOptions = apply { fillColor = color }
}

class Circle internal constructor(private val map: AMap, options: CircleOptions) {
    val center: LatLng? = options.center
    val strokeWidth = options.strokeWidth

    var radius: Double = options.radius
        set(value) {
            field = value
            map.changed()
        }

    var strokeColor: Int = options.strokeColor
        set(value) {
            field = value
            map.changed()
        }

    var fillColor: Int = options.fillColor
        set(value) {
            field = value
            map.changed()
        }

    fun remove() = map.remove(this)
}

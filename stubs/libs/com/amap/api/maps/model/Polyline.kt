/*
 * Stand-in for AMap's Polyline and PolylineOptions (the map SDK's line overlays): the options
 * collect the points and the look; the polyline keeps them for the map view to draw.
 */
package com.amap.api.maps.model

class PolylineOptions {
    enum class LineJoinType { LineJoinRound }

    internal val points = ArrayList<LatLng>()
    internal var color = 0xFF000000.toInt()
    internal var width = 10f
    internal var joinType: LineJoinType? = null
    internal var gradient = false

    fun addAll(latLngs: Iterable<LatLng>?): PolylineOptions = apply { latLngs?.let { points.addAll(it) } }

    fun color(color: Int): PolylineOptions = apply { this.color = color }

    fun width(width: Float): PolylineOptions = apply { this.width = width }

    fun lineJoinType(type: LineJoinType?): PolylineOptions = apply { joinType = type }

    fun useGradient(use: Boolean): PolylineOptions = apply { gradient = use }
}

class Polyline internal constructor(options: PolylineOptions) {
    val points: List<LatLng> = ArrayList(options.points)
    val color = options.color
    val width = options.width
    val lineJoinType = options.joinType
    val isGradient = options.gradient
}

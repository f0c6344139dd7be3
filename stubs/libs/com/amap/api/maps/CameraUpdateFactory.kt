/*
 * Stand-in for AMap's CameraUpdate and CameraUpdateFactory (camera moves of the map SDK): each
 * update turns the current camera and the view's size into the next camera, on a Web Mercator
 * plane of 256 px tiles (zoom 3 to 20). newLatLngBounds picks the highest zoom at which the box,
 * less the padding on each side, fits the view.
 */
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.tan

class CameraUpdate internal constructor(internal val next: (CameraPosition, Int, Int) -> CameraPosition)

object CameraUpdateFactory {

    @JvmStatic
    fun newLatLng(latLng: LatLng?): CameraUpdate = CameraUpdate { camera, _, _ ->
        if (latLng == null) camera else camera.copy(target = latLng)
    }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng?, zoom: Float): CameraUpdate = CameraUpdate { camera, _, _ ->
        CameraPosition(latLng ?: camera.target, Mercator.clampZoom(zoom), camera.tilt, camera.bearing)
    }

    @JvmStatic
    fun zoomIn(): CameraUpdate = CameraUpdate { camera, _, _ -> camera.copy(zoom = Mercator.clampZoom(camera.zoom + 1)) }

    @JvmStatic
    fun zoomOut(): CameraUpdate = CameraUpdate { camera, _, _ -> camera.copy(zoom = Mercator.clampZoom(camera.zoom - 1)) }

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate { camera, width, height ->
        val sw = bounds.southwest
        val ne = bounds.northeast
        val spanX = Mercator.x(ne.longitude, 0f) - Mercator.x(sw.longitude, 0f)
        val spanY = Mercator.y(sw.latitude, 0f) - Mercator.y(ne.latitude, 0f)
        val fitW = maxOf(1, width - 2 * padding) / spanX
        val fitH = maxOf(1, height - 2 * padding) / spanY
        val zoom = if (spanX <= 0 && spanY <= 0) Mercator.MAX_ZOOM else log2(minOf(fitW, fitH)).toFloat()
        val midY = (Mercator.y(sw.latitude, 0f) + Mercator.y(ne.latitude, 0f)) / 2
        val target = LatLng(Mercator.latitude(midY, 0f), (sw.longitude + ne.longitude) / 2)
        CameraPosition(target, Mercator.clampZoom(zoom), camera.tilt, camera.bearing)
    }
}

/** World pixel coordinates of the Web Mercator plane: the whole world is 256 * 2^zoom pixels wide. */
internal object Mercator {
    const val MIN_ZOOM = 3f
    const val MAX_ZOOM = 20f
    private const val EARTH_RADIUS = 6378137.0
    private const val MAX_LAT = 85.05112878

    fun clampZoom(zoom: Float): Float = if (zoom.isNaN()) MAX_ZOOM else zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)

    fun size(zoom: Float): Double = 256.0 * 2.0.pow(zoom.toDouble())

    fun x(longitude: Double, zoom: Float): Double = (longitude + 180.0) / 360.0 * size(zoom)

    fun y(latitude: Double, zoom: Float): Double {
        val phi = latitude.coerceIn(-MAX_LAT, MAX_LAT) * PI / 180.0
        return (1.0 - ln(tan(phi) + 1.0 / cos(phi)) / PI) / 2.0 * size(zoom)
    }

    fun longitude(x: Double, zoom: Float): Double = x / size(zoom) * 360.0 - 180.0

    fun latitude(y: Double, zoom: Float): Double {
        val n = PI * (1.0 - 2.0 * y / size(zoom))
        return (2.0 * atan(exp(n)) - PI / 2.0) * 180.0 / PI
    }

    fun metresPerPixel(latitude: Double, zoom: Float): Double =
        cos(latitude.coerceIn(-MAX_LAT, MAX_LAT) * PI / 180.0) * 2.0 * PI * EARTH_RADIUS / size(zoom)
}

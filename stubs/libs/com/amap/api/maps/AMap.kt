/*
 * Stand-in for AMap's AMap (the controller of the SDK's native map renderer): keeps the markers,
 * polylines and circles it was given, the camera, the listeners and the info-window adapter, and
 * has its MapView redraw them. Host hooks: markers, polylines, circles, cameraPosition, myLocation
 * and performMarkerClick (what a tap on a marker does). The own position comes from the location
 * stand-in (system properties fleet.lat / fleet.lng) when my-location is switched on.
 */
package com.amap.api.maps

import android.location.Location
import android.view.View
import android.widget.TextView
import com.amap.api.location.AMapLocation
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions

class AMap internal constructor(private val view: MapView) {

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMyLocationChangeListener {
        fun onMyLocationChange(location: Location)
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker?): View?
        fun getInfoContents(marker: Marker?): View?
    }

    private val markerList = ArrayList<Marker>()
    private val polylineList = ArrayList<Polyline>()
    private val circleList = ArrayList<Circle>()
    private var markerClickListener: OnMarkerClickListener? = null
    private var myLocationListener: OnMyLocationChangeListener? = null
    private var infoWindowAdapter: InfoWindowAdapter? = null
    private var myLocationStyle = MyLocationStyle()
    private var firstFix = true

    val uiSettings = UiSettings()

    /** The SDK's map opens over Beijing at zoom 10 until the app moves the camera. */
    var cameraPosition = CameraPosition(LatLng(39.90923, 116.397428), 10f)
        private set

    /** The screen point the camera target is drawn at; null means the view's center. */
    internal var pointToCenter: Pair<Int, Int>? = null
        private set

    var infoWindowMarker: Marker? = null
        private set

    var myLocation: AMapLocation? = null
        private set

    val markers: List<Marker>
        get() = markerList.sortedBy { it.zIndex }

    val polylines: List<Polyline>
        get() = polylineList.toList()

    val circles: List<Circle>
        get() = circleList.toList()

    val scalePerPixel: Float
        get() = Mercator.metresPerPixel(cameraPosition.target.latitude, cameraPosition.zoom).toFloat()

    var isMyLocationEnabled = false
        set(value) {
            field = value
            if (value) {
                firstFix = true
                view.requestFix()
            } else {
                myLocation = null
                changed()
            }
        }

    fun animateCamera(update: CameraUpdate?) {
        if (update == null) return
        cameraPosition = update.next(cameraPosition, view.viewportWidth(), view.viewportHeight())
        changed()
    }

    fun addMarker(options: MarkerOptions?): Marker {
        val marker = Marker(this, options ?: MarkerOptions())
        marker.zIndex = topZIndex()
        markerList.add(marker)
        changed()
        return marker
    }

    fun addPolyline(options: PolylineOptions?): Polyline {
        val polyline = Polyline(options ?: PolylineOptions())
        polylineList.add(polyline)
        changed()
        return polyline
    }

    fun addCircle(options: CircleOptions?): Circle {
        val circle = Circle(this, options ?: CircleOptions())
        circleList.add(circle)
        changed()
        return circle
    }

    fun clear() {
        markerList.clear()
        polylineList.clear()
        circleList.clear()
        showInfoWindow(null)
        changed()
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnMyLocationChangeListener(listener: OnMyLocationChangeListener?) {
        myLocationListener = listener
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        infoWindowAdapter = adapter
    }

    fun setMyLocationStyle(style: MyLocationStyle?) {
        myLocationStyle = style ?: MyLocationStyle()
    }

    fun setPointToCenter(x: Int, y: Int) {
        pointToCenter = Pair(x, y)
        changed()
    }

    /** What a tap on the marker does: the click listener first, else the marker's info window. */
    fun performMarkerClick(marker: Marker): Boolean {
        val consumed = markerClickListener?.onMarkerClick(marker) ?: false
        if (!consumed) marker.showInfoWindow()
        return consumed
    }

    internal fun onFix(fix: AMapLocation) {
        if (!isMyLocationEnabled) return
        myLocation = fix
        if (fix.errorCode == 0 && firstFix && myLocationStyle.recenters) {
            cameraPosition = cameraPosition.copy(target = LatLng(fix.latitude, fix.longitude))
        }
        firstFix = false
        changed()
        myLocationListener?.onMyLocationChange(fix)
    }

    internal fun showInfoWindow(marker: Marker?) {
        if (marker == null || !marker.isInfoWindowEnable || !markerList.contains(marker)) {
            infoWindowMarker = null
            view.setInfoView(null)
            return
        }
        val adapter = infoWindowAdapter
        val content = if (adapter != null) {
            adapter.getInfoWindow(marker) ?: adapter.getInfoContents(marker)
        } else {
            marker.snippet?.let { text -> TextView(view.context).apply { this.text = text } }
        }
        infoWindowMarker = if (content == null) null else marker
        view.setInfoView(content)
    }

    internal fun remove(circle: Circle) {
        circleList.remove(circle)
        changed()
    }

    internal fun topZIndex(): Float = markerList.maxOfOrNull { it.zIndex } ?: 0f

    internal fun changed() = view.changed()
}

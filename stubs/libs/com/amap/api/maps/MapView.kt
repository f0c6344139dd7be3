/*
 * Stand-in for AMap's MapView (a native map renderer): a plain view that draws the overlays its
 * AMap keeps (circles, polylines, marker icons, the own position) on a Web Mercator plane around
 * the camera, with no map tiles. A tap on a marker icon goes to AMap.performMarkerClick; the info
 * window view from the adapter is a child placed above its marker. onSaveInstanceState / onCreate
 * keep the camera. Host hook: toScreenLocation.
 */
package com.amap.api.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.PolylineOptions

class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val map = AMap(this)
    private val handler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var infoView: View? = null
    private var destroyed = false

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.rgb(242, 239, 233))
    }

    /**
     * Here the map already exists from construction, and this only restores a saved camera. In the
     * SDK, onCreate is the call that creates the map.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        val saved = savedInstanceState?.getDoubleArray(STATE_KEY) ?: return
        map.animateCamera(CameraUpdate { _, _, _ -> CameraPosition(LatLng(saved[0], saved[1]), saved[2].toFloat()) })
    }

    fun onSaveInstanceState(outState: Bundle?) {
        val camera = map.cameraPosition
        outState?.putDoubleArray(STATE_KEY, doubleArrayOf(camera.target.latitude, camera.target.longitude, camera.zoom.toDouble()))
    }

    fun onResume() {
        if (map.isMyLocationEnabled) requestFix()
    }

    /**
     * This is empty in this stub, while the SDK's onPause pauses map drawing.
     */
    fun onPause() {}

    /**
     * This only stops pending location fixes, while the SDK's onDestroy destroys the map.
     */
    fun onDestroy() {
        destroyed = true
        handler.removeCallbacksAndMessages(null)
    }

    internal fun viewportWidth(): Int = if (width > 0) width else resources.displayMetrics.widthPixels

    internal fun viewportHeight(): Int = if (height > 0) height else resources.displayMetrics.heightPixels

    internal fun requestFix() {
        handler.post { if (!destroyed) map.onFix(AMapLocationClient.locate(context)) }
    }

    internal fun changed() {
        invalidate()
        if (infoView != null) requestLayout()
    }

    internal fun setInfoView(view: View?) {
        infoView?.let { removeView(it) }
        infoView = view
        if (view != null) {
            (view.parent as? ViewGroup)?.removeView(view)
            addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun toScreenLocation(latLng: LatLng): PointF {
        val camera = map.cameraPosition
        val cx = map.pointToCenter?.first?.toFloat() ?: viewportWidth() / 2f
        val cy = map.pointToCenter?.second?.toFloat() ?: viewportHeight() / 2f
        val dx = Mercator.x(latLng.longitude, camera.zoom) - Mercator.x(camera.target.longitude, camera.zoom)
        val dy = Mercator.y(latLng.latitude, camera.zoom) - Mercator.y(camera.target.latitude, camera.zoom)
        return PointF(cx + dx.toFloat(), cy + dy.toFloat())
    }

    /** Icon box of a marker on screen (left, top, width, height), null without a position. */
    private fun iconBox(marker: Marker): FloatArray? {
        val p = marker.position?.let { toScreenLocation(it) } ?: return null
        val bitmap = marker.icon?.load(context)
        val w = bitmap?.width?.toFloat() ?: DOT * 2
        val h = bitmap?.height?.toFloat() ?: DOT * 2
        return floatArrayOf(p.x - w * marker.anchorU, p.y - h * marker.anchorV, w, h)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val view = infoView ?: return
        val box = map.infoWindowMarker?.let { iconBox(it) } ?: return
        val l = (box[0] + box[2] / 2 - view.measuredWidth / 2f).toInt()
        val t = (box[1] - view.measuredHeight).toInt()
        view.layout(l, t, l + view.measuredWidth, t + view.measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (circle in map.circles) {
            val center = circle.center ?: continue
            val p = toScreenLocation(center)
            val r = (circle.radius / Mercator.metresPerPixel(center.latitude, map.cameraPosition.zoom)).toFloat()
            paint.style = Paint.Style.FILL
            paint.color = circle.fillColor
            canvas.drawCircle(p.x, p.y, r, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = circle.strokeWidth
            paint.color = circle.strokeColor
            canvas.drawCircle(p.x, p.y, r, paint)
        }
        for (line in map.polylines) {
            val path = Path()
            line.points.map { toScreenLocation(it) }.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = line.width
            paint.color = line.color
            paint.strokeJoin = if (line.lineJoinType == PolylineOptions.LineJoinType.LineJoinRound) Paint.Join.ROUND else Paint.Join.BEVEL
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL
        for (marker in map.markers) {
            val box = iconBox(marker) ?: continue
            val bitmap = marker.icon?.load(context)
            paint.color = Color.RED
            if (bitmap != null) canvas.drawBitmap(bitmap, box[0], box[1], paint) else canvas.drawCircle(box[0] + DOT, box[1] + DOT, DOT, paint)
        }
        map.myLocation?.takeIf { it.errorCode == 0 }?.let {
            val p = toScreenLocation(LatLng(it.latitude, it.longitude))
            paint.color = Color.BLUE
            canvas.drawCircle(p.x, p.y, DOT, paint)
        }
    }

    /**
     * This takes every touch but acts only when a finger lifts over a marker icon, and the last
     * marker in the list wins. Unlike the SDK's map, there is no panning or zooming by gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            map.markers.lastOrNull { marker ->
                val box = iconBox(marker)
                box != null && event.x in box[0]..box[0] + box[2] && event.y in box[1]..box[1] + box[3]
            }?.let { map.performMarkerClick(it) }
        }
        return true
    }

    private companion object {
        const val STATE_KEY = "com.amap.api.maps.MapView.camera"
        const val DOT = 12f
    }
}

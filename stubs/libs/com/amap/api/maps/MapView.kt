/*
 * Stand-in for AMap's MapView (a native map renderer): a plain view that draws the overlays its
 * AMap keeps (circles, polylines, marker icons, the own position) on a Web Mercator plane around
 * the camera, with no map tiles. A tap on a marker icon goes to AMap.performMarkerClick, a drag
 * pans the camera, and the info window view from the adapter is a child placed above its marker.
 * The lifecycle calls keep the camera across onSaveInstanceState / onCreate.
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
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.PolylineOptions
import kotlin.math.abs

class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val map = AMap(this)

    var isResumed = false
        private set
    var isDestroyed = false
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var infoView: View? = null
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.rgb(242, 239, 233))
    }

    fun onCreate(savedInstanceState: Bundle?) {
        val saved = savedInstanceState?.getBundle(STATE_KEY) ?: return
        val target = LatLng(saved.getDouble("lat"), saved.getDouble("lng"))
        map.animateCamera(CameraUpdate { _, _, _ -> CameraPosition(target, saved.getFloat("zoom")) })
    }

    fun onSaveInstanceState(outState: Bundle?) {
        val camera = map.cameraPosition
        outState?.putBundle(STATE_KEY, Bundle().apply {
            putDouble("lat", camera.target.latitude)
            putDouble("lng", camera.target.longitude)
            putFloat("zoom", camera.zoom)
        })
    }

    fun onResume() {
        isResumed = true
        if (map.isMyLocationEnabled) requestFix()
    }

    fun onPause() {
        isResumed = false
    }

    fun onDestroy() {
        isDestroyed = true
        isResumed = false
        handler.removeCallbacksAndMessages(null)
    }

    internal fun viewportWidth(): Int = if (width > 0) width else resources.displayMetrics.widthPixels

    internal fun viewportHeight(): Int = if (height > 0) height else resources.displayMetrics.heightPixels

    internal fun requestFix() {
        handler.post {
            if (!isDestroyed) map.onFix(AMapLocationClient.locate(context))
        }
    }

    internal fun changed() {
        invalidate()
        if (infoView != null) requestLayout()
    }

    internal fun setInfoView(view: View?) {
        infoView?.let { removeView(it) }
        infoView = view
        if (view != null) {
            (view.parent as? android.view.ViewGroup)?.removeView(view)
            addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /** Screen position of a coordinate under the current camera. */
    fun toScreenLocation(latLng: LatLng): PointF {
        val camera = map.cameraPosition
        val center = map.pointToCenter
        val cx = center?.first?.toFloat() ?: viewportWidth() / 2f
        val cy = center?.second?.toFloat() ?: viewportHeight() / 2f
        val dx = Mercator.x(latLng.longitude, camera.zoom) - Mercator.x(camera.target.longitude, camera.zoom)
        val dy = Mercator.y(latLng.latitude, camera.zoom) - Mercator.y(camera.target.latitude, camera.zoom)
        return PointF(cx + dx.toFloat(), cy + dy.toFloat())
    }

    private fun iconSize(marker: Marker): Pair<Int, Int> {
        val bitmap = marker.icon?.load(context) ?: return Pair(DOT * 2, DOT * 2)
        return Pair(bitmap.width, bitmap.height)
    }

    private fun markerAt(x: Float, y: Float): Marker? = map.markers.lastOrNull { marker ->
        val p = marker.position?.let { toScreenLocation(it) } ?: return@lastOrNull false
        val (w, h) = iconSize(marker)
        val left = p.x - w * marker.anchorU
        val top = p.y - h * marker.anchorV
        x >= left && x <= left + w && y >= top && y <= top + h
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val view = infoView ?: return
        val position = map.infoWindowMarker?.position ?: return
        val marker = map.infoWindowMarker ?: return
        val p = toScreenLocation(position)
        val iconHeight = iconSize(marker).second
        val l = (p.x - view.measuredWidth / 2f).toInt()
        val t = (p.y - iconHeight * marker.anchorV - view.measuredHeight).toInt()
        view.layout(l, t, l + view.measuredWidth, t + view.measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val zoom = map.cameraPosition.zoom
        for (circle in map.circles) {
            val center = circle.center ?: continue
            val p = toScreenLocation(center)
            val r = (circle.radius / Mercator.metresPerPixel(center.latitude, zoom)).toFloat()
            paint.style = Paint.Style.FILL
            paint.color = circle.fillColor
            canvas.drawCircle(p.x, p.y, r, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = circle.strokeWidth
            paint.color = circle.strokeColor
            canvas.drawCircle(p.x, p.y, r, paint)
        }
        for (line in map.polylines) {
            if (line.points.size < 2) continue
            val path = Path()
            line.points.forEachIndexed { i, point ->
                val p = toScreenLocation(point)
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = line.width
            paint.color = line.color
            paint.strokeJoin = if (line.lineJoinType == PolylineOptions.LineJoinType.LineJoinRound) Paint.Join.ROUND else Paint.Join.BEVEL
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL
        for (marker in map.markers) {
            val p = marker.position?.let { toScreenLocation(it) } ?: continue
            val bitmap = marker.icon?.load(context)
            if (bitmap == null) {
                paint.color = Color.RED
                canvas.drawCircle(p.x, p.y - DOT, DOT.toFloat(), paint)
            } else {
                canvas.drawBitmap(bitmap, p.x - bitmap.width * marker.anchorU, p.y - bitmap.height * marker.anchorV, paint)
            }
        }
        map.myLocation?.takeIf { it.errorCode == 0 }?.let {
            val p = toScreenLocation(LatLng(it.latitude, it.longitude))
            paint.color = Color.rgb(30, 136, 229)
            canvas.drawCircle(p.x, p.y, DOT.toFloat(), paint)
        }
        paint.color = Color.DKGRAY
        paint.textSize = 12 * resources.displayMetrics.density
        if (map.uiSettings.isCompassEnabled) canvas.drawText("N", paint.textSize, paint.textSize * 2, paint)
        if (map.uiSettings.isScaleControlsEnabled) {
            val metres = map.scalePerPixel * 100
            canvas.drawText(if (metres >= 1000) "%.1f km".format(metres / 1000) else "%.0f m".format(metres), paint.textSize, height - paint.textSize, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                lastX = event.x
                lastY = event.y
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && (abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop)) dragging = true
                if (dragging) {
                    val camera = map.cameraPosition
                    val x = Mercator.x(camera.target.longitude, camera.zoom) - (event.x - lastX)
                    val y = Mercator.y(camera.target.latitude, camera.zoom) - (event.y - lastY)
                    val target = LatLng(Mercator.latitude(y, camera.zoom), Mercator.longitude(x, camera.zoom))
                    map.animateCamera(CameraUpdateFactory.newLatLng(target))
                }
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_UP -> if (!dragging) markerAt(event.x, event.y)?.let { map.performMarkerClick(it) }
        }
        return true
    }

    private companion object {
        const val STATE_KEY = "com.amap.api.maps.MapView.camera"
        const val DOT = 12
    }
}

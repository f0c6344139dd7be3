/*
 * Stand-in for AMap's navigation component (AmapNaviPage, AmapNaviParams, AmapNaviType,
 * AmapPageType, INaviInfoCallback and its AmapRouteActivity; route planning on AMap's servers
 * and turn-by-turn guidance): showRouteActivity keeps the route it was given (lastParams) and
 * opens AmapRouteActivity, a plain screen listing the route: start (the own position from the
 * location stand-in when none is given), end, travel type and the straight-line distance.
 * AmapRouteActivity must be declared in the manifest.
 */
package com.amap.api.navi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Poi
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

enum class AmapNaviType { DRIVER }

enum class AmapPageType { ROUTE }

/** The app passes no callback; nothing is reported through it. */
interface INaviInfoCallback

class AmapNaviParams(
    val start: Poi?,
    val wayPoints: List<Poi>?,
    val end: Poi?,
    val naviType: AmapNaviType,
    val pageType: AmapPageType
) {
    var isUseInnerVoice = false
        private set
    var isMultipleRouteNaviMode = false
        private set

    fun setUseInnerVoice(use: Boolean): AmapNaviParams = apply { isUseInnerVoice = use }

    fun setMultipleRouteNaviMode(multiple: Boolean): AmapNaviParams = apply { isMultipleRouteNaviMode = multiple }
}

class AmapNaviPage private constructor() {

    var lastParams: AmapNaviParams? = null
        private set

    fun showRouteActivity(context: Context?, params: AmapNaviParams?, callback: INaviInfoCallback?) {
        lastParams = params
        if (context == null || params == null) return
        val start = params.start?.coordinate ?: AMapLocationClient.locate(context)
            .takeIf { it.errorCode == 0 }?.let { LatLng(it.latitude, it.longitude) }
        val end = params.end?.coordinate
        val lines = arrayListOf(
            "路线规划 (${params.naviType.name})",
            "起点: " + (params.start?.name ?: "我的位置") + (start?.let { " (${it.latitude}, ${it.longitude})" } ?: ""),
            "途经点: " + (params.wayPoints?.size ?: 0),
            "终点: " + (params.end?.name ?: "") + (end?.let { " (${it.latitude}, ${it.longitude})" } ?: "")
        )
        if (start != null && end != null) lines.add("直线距离: %.2f km".format(distanceKm(start, end)))
        val intent = Intent(context, AmapRouteActivity::class.java).putExtra(AmapRouteActivity.EXTRA_LINES, lines)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun distanceKm(a: LatLng, b: LatLng): Double {
        val rad = Math.PI / 180
        val h = sin((b.latitude - a.latitude) * rad / 2).let { it * it } +
            cos(a.latitude * rad) * cos(b.latitude * rad) * sin((b.longitude - a.longitude) * rad / 2).let { it * it }
        return 2 * 6371.0 * asin(sqrt(h))
    }

    companion object {
        private val instance = AmapNaviPage()

        @JvmStatic
        fun getInstance(): AmapNaviPage = instance
    }
}

class AmapRouteActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val pad = (16 * resources.displayMetrics.density).toInt()
        layout.setPadding(pad, pad, pad, pad)
        intent.getStringArrayListExtra(EXTRA_LINES)?.forEach { line ->
            layout.addView(TextView(this).apply { text = line })
        }
        setContentView(layout)
    }

    companion object {
        const val EXTRA_LINES = "com.amap.api.navi.route_lines"
    }
}

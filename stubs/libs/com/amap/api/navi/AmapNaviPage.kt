/*
 * Stand-in for AMap's navigation component (AmapNaviPage, AmapNaviParams, AmapNaviType,
 * AmapPageType, INaviInfoCallback, AmapRouteActivity; route planning on AMap's servers and
 * turn-by-turn guidance): showRouteActivity keeps the route it was given (lastParams, a host hook)
 * and opens AmapRouteActivity, a plain screen that lists start ("我的位置" when none is given),
 * way points and end. AmapRouteActivity must be declared in the manifest.
 */
package com.amap.api.navi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.amap.api.maps.model.Poi

enum class AmapNaviType { DRIVER }

enum class AmapPageType { ROUTE }

/** The app passes no callback; nothing is reported through it. */
interface INaviInfoCallback

class AmapNaviParams(val start: Poi?, val wayPoints: List<Poi>?, val end: Poi?, val naviType: AmapNaviType, val pageType: AmapPageType) {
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
        fun describe(poi: Poi?, none: String) = poi?.let { "${it.name ?: ""} ${it.coordinate?.let { c -> "(${c.latitude}, ${c.longitude})" } ?: ""}" } ?: none
        val route = "${params.naviType} ${params.pageType}\n起点: ${describe(params.start, "我的位置")}\n" +
            params.wayPoints.orEmpty().joinToString("") { "途经: ${describe(it, "")}\n" } + "终点: ${describe(params.end, "")}"
        val intent = Intent(context, AmapRouteActivity::class.java).putExtra(AmapRouteActivity.EXTRA_ROUTE, route)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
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
        setContentView(TextView(this).apply { text = intent.getStringExtra(EXTRA_ROUTE) })
    }

    companion object {
        const val EXTRA_ROUTE = "com.amap.api.navi.route"
    }
}

/*
 * Stand-in for AMap's GeocodeSearch and its query/result classes (reverse geocoding on AMap's
 * servers): the answer is an address built from the coordinates asked about, such as
 * "北纬34.756610° 东经113.649644°", delivered with code 1000 to the listener set at delivery time,
 * on the main looper. A query without a point gets a null result and code -1.
 */
package com.amap.api.services.geocoder

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.LatLonPoint
import java.util.Locale
import kotlin.math.abs

class RegeocodeQuery(val point: LatLonPoint?, val radius: Float, val latLonType: String?)

class RegeocodeAddress(val formatAddress: String)

class RegeocodeResult(val regeocodeQuery: RegeocodeQuery, val regeocodeAddress: RegeocodeAddress)

class GeocodeResult

class GeocodeSearch(context: Context?) {

    interface OnGeocodeSearchListener {
        fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int)
        fun onGeocodeSearched(result: GeocodeResult?, rCode: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: OnGeocodeSearchListener? = null

    fun setOnGeocodeSearchListener(listener: OnGeocodeSearchListener?) {
        this.listener = listener
    }

    fun getFromLocationAsyn(query: RegeocodeQuery?) {
        handler.post {
            val point = query?.point
            if (query == null || point == null) {
                listener?.onRegeocodeSearched(null, CODE_FAILURE)
            } else {
                listener?.onRegeocodeSearched(RegeocodeResult(query, RegeocodeAddress(describe(point))), CODE_SUCCESS)
            }
        }
    }

    private fun describe(point: LatLonPoint): String {
        val lat = (if (point.latitude >= 0) "北纬" else "南纬") + "%.6f°".format(Locale.US, abs(point.latitude))
        val lng = (if (point.longitude >= 0) "东经" else "西经") + "%.6f°".format(Locale.US, abs(point.longitude))
        return "$lat $lng"
    }

    companion object {
        const val AMAP = "autonavi"
        const val CODE_SUCCESS = 1000
        const val CODE_FAILURE = -1
    }
}

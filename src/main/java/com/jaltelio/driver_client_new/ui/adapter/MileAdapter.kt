/*
 * Shows mileage records with start and end times, duration, distance and two addresses worked out
 * from coordinates. Each coordinate pair is converted to doubles and sent as an AMap
 * reverse-geocode request. The reply is written into the given TextView by the listener, so the
 * address fields, empty from the bind on, fill in some time after the row is bound. Every bind,
 * including when a row is rebound during scrolling, sends two new requests: one for the begin
 * point and one for the end point.
 */
package com.jaltelio.driver_client_new.ui.adapter

import android.widget.TextView
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.MilesRecord

//自定义Adapter
class MileAdapter(data: MutableList<MilesRecord>) :
    BaseQuickAdapter<MilesRecord, BaseViewHolder>(R.layout.item_mile, data) {
    override fun convert(helper: BaseViewHolder, item: MilesRecord) {
        //获取控件
        val tvDuration = helper.getView<TextView>(R.id.tvDuration)
        val tvMile = helper.getView<TextView>(R.id.tvMile)
        val tvStart = helper.getView<TextView>(R.id.tvStart)
        val tvEnd = helper.getView<TextView>(R.id.tvEnd)
        val tvStartAddress = helper.getView<TextView>(R.id.tvStartAddress)
        val tvEndAddress = helper.getView<TextView>(R.id.tvEndAddress)
        //给控件设置值
        tvStart.text = item.beginTime
        tvEnd.text = item.endTime
        tvDuration.text = item.duration
        tvMile.text = item.mileage
        // Latitude comes first in LatLonPoint, so the begin and end pairs are passed as latitude,
        // then longitude.
        getAddress(tvStartAddress, LatLonPoint(item.beginLatitude.toDouble(), item.beginLongitude.toDouble()))
        getAddress(tvEndAddress, LatLonPoint(item.endLatitude.toDouble(), item.endLongitude.toDouble()))
    }

    /**
     * 地址逆解析
     */
    private fun getAddress(tv: TextView, latLonPoint: LatLonPoint) {
        // A new GeocodeSearch and listener are created on every call, and each listener holds the
        // specific TextView it was given. The view is cleared and tagged with its point, so a late
        // reply for the record the row showed before it was recycled writes nothing.
        tv.text = ""
        tv.tag = latLonPoint
        val geocoderSearch = GeocodeSearch(context) //传入context
        geocoderSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onRegeocodeSearched(result: RegeocodeResult?, i: Int) {
                // A null result leaves the TextView unchanged, and the status code i is not
                // checked.
                if (result != null && tv.tag === latLonPoint) {
                    val address = result.regeocodeAddress
                    tv.text = address.formatAddress
                }
            }

            // Only reverse lookups are requested, so the forward-geocode callback does nothing.
            override fun onGeocodeSearched(geocodeResult: GeocodeResult?, i: Int) {}
        })
        val query = RegeocodeQuery(latLonPoint, 300f, GeocodeSearch.AMAP) //RegeocodeQuery第一个参数为表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        geocoderSearch.getFromLocationAsyn(query) // 设置异步逆地理编码请求
    }
}

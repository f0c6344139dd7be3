/*
 * Carries one route's details and turns its raw coordinate array into AMap LatLng points for
 * drawing on a map.
 */
package com.jaltelio.driver_client_new.model.response

import com.amap.api.maps.model.LatLng

data class RouteContentData(val createTime: String, val departureName: String, val enterpriseId: String, val id: String, val mileage: String, val remark: String, val routeList: String,
                            val appRouteList:Array<Array<Double>>,
                            val routeName: String, val routeNo: String, val siteId: String, val siteName: String, val timeConsum: String, val type: String, val updateTime: String
                            ) {
    // Points are stored as [longitude, latitude]; entries without positive coordinates are skipped
    fun getPointList():ArrayList<LatLng>{
        // A fresh list is built on every call, so changing it leaves appRouteList untouched.
        val points = ArrayList<LatLng>()
        appRouteList.forEach {
            // Each inner array needs at least two values, or this index throws.
            if(it[0]>0.0 && it[1]>0.0){
                // LatLng takes latitude first, so [120.1, 30.2] becomes LatLng(30.2, 120.1).
                points.add(
                        LatLng(it[1],it[0])
                        )
            }
        }
        return points
    }
}

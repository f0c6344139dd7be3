/*
 * Holds one vehicle's status record, passed between Android components as a Parcelable, and
 * derives display text and AMap coordinates from it. The getters read only the constructor
 * properties, so they are recomputed on each access.
 */
package com.jaltelio.driver_client_new.model.response

import android.os.Parcelable
import android.text.TextUtils
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes and restores only the primary-constructor properties; the derived getters below
 * are not stored.
 */
@Parcelize
data class VehInfoData(
    /**地址*/
    val address: String,
    /**报警状态*/
    val alarmStatus: Int,
    /**
     * 报警状态文字提示
     * */
    val alarmStatusStr: String,
    /**施工地点*/
    val construcLocation: String,
    /**施工时间*/
    val construcTime: String,
    /**施工类型*/
    val construcType: String,
    /**设备号*/
    val deviceNo: String,
    /**设备使用到期时间*/
    val deviceServiceEndDate: String,
    /**滚筒状态*/
    val drumStatus: String?,
    /**时长*/
    val duration: String,
    /**评分等级*/
    val grade: String,
    val isEnableVideo: Int,
    /**最后上报时间*/
    val lastReceiveTime: String?,
    /**里程*/
    val mileage: String,
    /**在线*/
    val onLine: String,
    /**在线状态标识*/
    val onLineFlag: Int,
    /**车牌*/
    val plateNo: String,
    val point: Point,
    /**自编号*/
    val selfNo: String,
    val serviceStatus: String,
    /**速度*/
    val speed: String,
    /**停车时长*/
    val stopTime: String,
    /**运输数量*/
    val taskCubeCount: String,
    /**目的地*/
    val destSiteAddress: String,
    /**企业*/
    val enterpriseName: String,
    /**目的地*/
    val destSiteName: String,
    /**任务号*/
    val taskNo: String,
    /**油量*/
    val oilPercentage: String?,
    /**剩余油量*/
    val remainingOil: String?,
    val vehicleId: Int,
    /**任务状态*/
    val hasTask: Int,
    /**车辆类型名称*/
    val vehicleType: String
):Parcelable {
    /**车牌号显示*/
    val textNo: String
        get() = if (plateNo.isEmpty() && selfNo.isEmpty()) {
            ""
        } else {
            // For example, plate "A123" with self number "07" gives "A123 | 07", an empty plate
            // with "07" gives " | 07", and an empty self number gives the plate alone.
            if (selfNo.isNotEmpty()) "$plateNo | $selfNo" else plateNo
        }
    /**车速拼接*/
    val speedText: String
        get() = if (speed.isNotEmpty()) if (speed == "--") speed else "${speed}km/h" else speed
    /**里程拼接*/
    val mileText: String
        get() = if (mileage.isNotEmpty()) if (mileage == "--") mileage else "${mileage}km" else mileage

    //转经纬度
    val latLng: LatLng
        get() = if (!TextUtils.isEmpty(point.lat) && !TextUtils.isEmpty(point.lng)) {
            LatLng((point.lat ?: "0").toDouble(), (point.lng ?: "0").toDouble())
        } else {
            // Missing coordinates yield (0.0, 0.0) rather than null, unlike latLngPoint.
            LatLng(0.0, 0.0)
        }

    //转经纬度
    val latLngPoint: LatLonPoint?
        get() = if (!TextUtils.isEmpty(point.lat) && !TextUtils.isEmpty(point.lng)) {
            // Parsing works as in latLng, but missing coordinates give null here.
            LatLonPoint((point.lat ?: "0").toDouble(), (point.lng ?: "0").toDouble())
        } else null
}

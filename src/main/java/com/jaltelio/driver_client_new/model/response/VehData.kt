/*
 * Parcelable vehicle snapshot that turns raw status fields into a map position and a marker
 * display code. latLng parses the point's lat and lng strings. markerType combines halt, online,
 * location and acc flags with speed, drumStatus and the age of lastReceiveTime. Both are getters
 * that are recomputed on every read. markerType reads the system clock, so the same object can
 * return a different code later.
 */
package com.jaltelio.driver_client_new.model.response

import android.os.Parcelable

import com.amap.api.maps.model.LatLng

import kotlinx.android.parcel.Parcelize

//界面上需要使用到的信息
@Parcelize
data class VehData(
    val acc: Int,
    val alarmStatus: Int,
    val deviceNo: String,
    val direction: Float,
    val drumStatus: Int,
    val enterpriseName: String,
    val isHalt: Int,
    val lastReceiveTime: Long,
    val location: Int,
    val onLineFlag: Int,
    val plateNo: String,
    val point: Point,
    val selfNo: String,
    val speed: Double,
    val type: Int,
    //vehID
    val vehicleId: Int
) : Parcelable {

    /**
     * This is a getter, not a constructor property, so Parcelize does not write it into the
     * parcel.
     */
    val latLng: LatLng
        get() {
            // Both strings must be non-null and non-empty before parsing, e.g. "30.5" and "114.3"
            // give LatLng(30.5, 114.3).
            if (!point.lat.isNullOrEmpty() && !point.lng.isNullOrEmpty()) {
                return LatLng(
                    point.lat.toDouble(),
                    point.lng.toDouble()
                )
            }
            // Missing coordinates give a LatLng built from Double.MAX_VALUE on both axes instead
            // of null.
            return LatLng(Double.MAX_VALUE, Double.MAX_VALUE)
        }

    //地图marker展示类型
    val markerType: Int
        get() {
            // Branches are tested top to bottom, so power-off wins over offline, and both win over
            // any freshness check; e.g. isHalt 1 with onLineFlag 0 gives 0.
            return when {
                //掉电车
                isPowerOFF -> {
                    0
                }
                //离线
                isOffline -> {
                     1
                }
                //6分钟内有数据回传
                updateTimeInterval <= 1000 * 60 * 6 -> {
                    // Data at most 360000 ms old lands here. Speed above 0 picks the moving codes
                    // 4 to 6, while zero or negative speed picks the stopped codes 7 to 10, both
                    // keyed on drumStatus.
                    if (speed > 0) {
                        //行驶车
                        when (drumStatus) {
                            -1 -> {
                                //车速异常
                                 6
                            }
                            0 -> {
                                //清洁车
                                 5
                            }
                            1 -> {
                                //抛洒车
                                 4
                            }
                            else -> {
                                // Any drumStatus other than -1, 0 or 1 gives 11 when location is
                                // 0, otherwise -1.
                                when {
                                    //弱GPS信号
                                    isWeakSignal -> {
                                         11
                                    }
                                     else -> {
                                         -1
                                    }
                                }
                            }
                        }
                    } else {
                        //停驶车
                        when (drumStatus) {
                            -1 -> {
                                //车速异常
                                 9
                            }
                            0 -> {
                                // A stopped vehicle with drumStatus 0 gives 7 when acc is 1 and 10
                                // for any other acc value.
                                when {
                                    //点火停驶车
                                    isAccOn -> {
                                         7
                                    }
                                    //外部供电停驶车
                                     else -> {
                                         10
                                    }
                                }
                            }
                            1 -> {
                                //撒料
                                 8
                            }
                            else -> {
                                // This is the same fallback as the moving branch: 11 for location
                                // 0, otherwise -1.
                                when {
                                    //弱GPS信号
                                    isWeakSignal -> {
                                         11
                                    }
                                     else -> {
                                         -1
                                    }
                                }
                            }
                        }
                    }
                }
                //6小时内有数据回传
                updateTimeInterval <= 1000 * 60 * 60 * 6 -> {
                     // Data older than 6 minutes but at most 21600000 ms old gives 10, the same
                     // code as a stopped vehicle with acc off.
                     10
                }
                //超6小时没有数据回传 离线车
                else -> {
                    // Older data ends here as 1, the offline code; e.g. data 7 hours old gives
                    // 25200000 ms, which is above 21600000. A lastReceiveTime of 0 also lands
                    // here.
                    1
                }
            }
        }

    //是否是掉电车
    private val isPowerOFF: Boolean
        get() = isHalt == 1

    //是否是离线车
    private val isOffline: Boolean
        get() = onLineFlag == 0

    //信号弱
    private val isWeakSignal: Boolean
        get() = location == 0

    //acc on
    private val isAccOn: Boolean
        get() = acc == 1

    //最近更新时间
    private val updateTimeInterval: Long
        get() = System.currentTimeMillis() - lastReceiveTime
}

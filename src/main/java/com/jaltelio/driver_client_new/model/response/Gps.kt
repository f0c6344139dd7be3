/*
 * Holds one GPS fix for a vehicle. Helpers turn its fields into labelled display strings.
 * getVehType folds the alarm, location, speed, drum and acc fields into one integer category.
 * getLocation converts the raw coordinates into an AMap LatLng. It is Serializable so it can
 * travel inside DataTrack's list.
 */
package com.jaltelio.driver_client_new.model.response

import com.amap.api.maps.model.LatLng

import java.io.Serializable

data class Gps(
    val acc: Int,
    val address: String,
    val alarmStatus: Int,
    val direction: Int,
    var drumStatus: String,
    val gpsTime: String,
    val lat: Double,
    val lng: Double,
    val location: Int,
    val plateNo: String,
    val selfNo: String,
    val mileage: String?,
    val directionStr: String?,
    val speed: Double
) : Serializable {
    //车牌号+筒状态
    fun getNOAndStatus(): String = "$plateNo      $drumStatus"

    //速度
    fun getSpeed(): String {
        return "速度:$speed" + "km/h"
    }

    //时间
    fun getTime(): String {
        return "时间:$gpsTime"
    }

    //公里数
    fun getMiles(): String {
        // String templates print a null mileage, or a null directionStr in getDirection, as the
        // text null.
        return "里程:$mileage"
    }

    //方向
    fun getDirection(): String {
        return "方向:$directionStr"
    }

    /**
     * 根据报警状态、定位、速度和筒状态得出车辆状态类型
     */
    fun getVehType(): Int {
        // Only alarmStatus 0 or 1 enters the detailed branch, and every path inside it returns.
        // Any other value falls through the empty else to the final return of 2.
        when (alarmStatus) {
            0, 1 ->//正常状态
                return when {
                    // location is checked before speed, so location 0 gives 3 even while the
                    // vehicle is moving.
                    location == 0 ->//非定位车辆
                        3
                    // A moving vehicle ignores acc. Any drum value other than the two rotation
                    // strings, including an empty one, gives 4.
                    speed > 0 -> {//车辆在运动过程中时
                        //查看筒的状态
                        when (drumStatus) {
                            "正转" -> {   //正转
                                5
                            }
                            "反转" -> {   //反转
                                6
                            }
                            else -> {
                                //其他状态  停转和空字符均为停转
                                4
                            }
                        }
                    }
                    else -> {// 车辆不在运动状态时
                        // Example: alarmStatus 0, location 1, speed 0.0, drumStatus 停转 and acc 1
                        // give 7; acc 0 gives 8. An unrecognised drum string gives 4.
                        when (drumStatus) {
                            "正转" -> {   //正转
                                9
                            }
                            "反转" -> {   //反转
                                10
                            }
                            "停转" -> {
                                if (acc == 1)
                                    7
                                else
                                    8
                            }
                            "" -> {
                                // An empty drum status is handled exactly like 停转.
                                if (acc == 1)
                                    7
                                else
                                    8
                            }
                            else -> {
                                4
                            }
                        }
                    }
                }
            else -> {

            }
        }
        return 2  // 报警状态
    }

    fun getLocation(): LatLng {
        // lat is passed first, matching LatLng's latitude-then-longitude order.
        return LatLng(lat, lng)
    }
}

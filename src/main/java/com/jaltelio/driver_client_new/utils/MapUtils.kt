/*
 * Map drawing helpers for AMap: a heading angle between two coordinates, a marker bitmap for a
 * vehicle, and a translucent range circle. getAngle uses getSlope's latitude-over-longitude ratio
 * and turns it into degrees for rotating a marker. getVehView inflates the marker layout and sets
 * the label. It picks icons from the vehicle's markerType and whether the vehicle is the currently
 * selected device, then renders the view into a BitmapDescriptor. addCircle styles CircleOptions
 * with the shared stroke and fill colors and adds the circle to the given map.
 */
package com.jaltelio.driver_client_new.utils

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.jaltelio.driver_client_new.R
import com.jaltelio.driver_client_new.model.response.VehData

import kotlin.math.atan

object MapUtils {
    /**
     * Returned for a vertical line, where the longitudes are equal; getAngle detects that case by
     * testing equality with this value.
     */
    private const val SLOPE_INFINITY = Double.MAX_VALUE
    /**
     * Alpha values of 55 and 75 out of 255 keep the circle's border and fill mostly transparent.
     */
    private val STROKE_COLOR = Color.argb(55, 255, 0, 84)
    private val FILL_COLOR = Color.argb(75, 247, 209, 222)

    /**
     * 计算两点间的斜率
     */
    private fun getSlope(fromPoint: LatLng, toPoint: LatLng): Double {
        // Equal longitudes would divide by zero, so the sentinel is returned instead of a slope.
        if (toPoint.longitude == fromPoint.longitude) {
            return SLOPE_INFINITY
        }
        // Treats degrees of latitude and longitude as flat x/y coordinates, with no map
        // projection.
        return (toPoint.latitude - fromPoint.latitude) / (toPoint.longitude - fromPoint.longitude)
    }

    /**
     * 计算两点间的角度
     */
    fun getAngle(fromPoint: LatLng, toPoint: LatLng): Float {
        // 计算斜率
        val slope = getSlope(fromPoint, toPoint)
        // In the vertical case, due north gives 0; due south and two identical points both give
        // 180.
        if (slope == SLOPE_INFINITY) {
            return if (toPoint.latitude > fromPoint.latitude) 0F else 180F
        }
        var deltAngle = 0F
        // 180 is added for westward movement, due west included; atan alone only covers -90 to
        // 90.
        if (toPoint.longitude - fromPoint.longitude < 0) {
            deltAngle = 180F
        }
        val radian = atan(slope)
        // Converts radians to degrees and subtracts 90. From (0,0) to (1,1): slope 1, atan gives
        // 45, so the result is 45 + 0 - 90 = -45. From (0,0) to (1,-1): slope -1 and the
        // longitude falls, so the result is -45 + 180 - 90 = 45.
        return (180 * (radian / Math.PI) + deltAngle - 90).toFloat()
    }

    /**
     * 车辆 View
     */
    fun getVehView(context: Context?, veh: VehData, curDeviceNo: String?): BitmapDescriptor {
        // Inflated with no parent; in this code the view is only rendered into a bitmap and is not
        // added to any layout.
        val view = View.inflate(context, R.layout.map_marker_image, null)
        val vehNo: TextView = view.findViewById(R.id.vehNo)
        val imgInner = view.findViewById<ImageView>(R.id.imgInner)
        val imgOuter = view.findViewById<ImageView>(R.id.imgOuter)
        // The label shows selfNo and falls back to plateNo when selfNo is null or empty.
        if (TextUtils.isEmpty(veh.selfNo)) {
            vehNo.text = veh.plateNo
        } else {
            vehNo.text = veh.selfNo
        }
        vehNo.visibility = View.VISIBLE
        // 按车辆状态选择图标，当前选中车辆使用大图标
        when (veh.markerType) {
            0 -> {
                when (curDeviceNo) {
                    // Each branch compares curDeviceNo with this vehicle's deviceNo using equals.
                    // A match selects the big icon; otherwise the small icon is used, and a null
                    // curDeviceNo matches only a null deviceNo.
                    veh.deviceNo -> {
                        imgInner.setImageResource(R.mipmap.veh_charging_big)
                    }
                    else -> {
                        imgInner.setImageResource(R.mipmap.veh_charging)
                    }
                }
            }
            1 -> {
                when (curDeviceNo) {
                    veh.deviceNo -> {
                        imgInner.setImageResource(R.mipmap.veh_offline_big)
                    }
                    else -> {
                        imgInner.setImageResource(R.mipmap.veh_offline)
                    }
                }
            }
            2 -> {
                when (curDeviceNo) {
                    veh.deviceNo -> {
                        imgInner.setImageResource(R.mipmap.veh_no_info_big)
                    }
                    else -> {
                        imgInner.setImageResource(R.mipmap.veh_no_info)
                    }
                }
            }
            7 -> {
                when (curDeviceNo) {
                    veh.deviceNo -> {
                        imgInner.setImageResource(R.mipmap.veh_stop_acc_on_big)
                    }
                    else -> {
                        imgInner.setImageResource(R.mipmap.veh_stop_acc_on)
                    }
                }
            }
            10 -> {
                when (curDeviceNo) {
                    veh.deviceNo -> {
                        imgInner.setImageResource(R.mipmap.veh_stop_acc_off_big)
                    }
                    else -> {
                        imgInner.setImageResource(R.mipmap.veh_stop_acc_off)
                    }
                }
            }
            8 -> {
                when (curDeviceNo) {
                    veh.deviceNo -> {
                        imgInner.setImageResource(R.mipmap.veh_stop_forward_big)
                    }
                    else -> {
                        imgInner.setImageResource(R.mipmap.veh_stop_forward)
                    }
                }
            }
            9 -> {
                when (curDeviceNo) {
                    veh.deviceNo -> {
                        imgInner.setImageResource(R.mipmap.veh_stop_reverse_big)
                    }
                    else -> {
                        imgInner.setImageResource(R.mipmap.veh_stop_reverse)
                    }
                }
            }
            5 -> {
                when (curDeviceNo) {
                    veh.deviceNo -> {
                        imgInner.setImageResource(R.mipmap.veh_run_big)
                        // In state 5 the inner icon is rotated by direction. States 4 and 6
                        // instead rotate only the outer ring and leave the inner icon upright.
                        imgInner.rotation = veh.direction
                    }
                    else -> {
                        imgInner.setImageResource(R.mipmap.veh_run)
                        imgInner.rotation = veh.direction
                    }
                }
            }
            4 -> {
                when (curDeviceNo) {
                    veh.deviceNo -> {
                        imgOuter.setImageResource(R.mipmap.veh_run_forward_outer_big)
                        imgInner.setImageResource(R.mipmap.veh_run_forward_inner_big)
                        imgOuter.rotation = veh.direction
                    }
                    else -> {
                        imgOuter.setImageResource(R.mipmap.veh_run_forward_outer)
                        imgInner.setImageResource(R.mipmap.veh_run_forward_inner)
                        imgOuter.rotation = veh.direction
                    }
                }
            }
            6 -> {
                when (curDeviceNo) {
                    veh.deviceNo -> {
                        imgOuter.setImageResource(R.mipmap.veh_run_reverse_outer_big)
                        imgInner.setImageResource(R.mipmap.veh_run_reverse_inner_big)
                        imgOuter.rotation = veh.direction
                    }
                    else -> {
                        imgOuter.setImageResource(R.mipmap.veh_run_reverse_outer)
                        imgInner.setImageResource(R.mipmap.veh_run_reverse_inner)
                        imgOuter.rotation = veh.direction
                    }
                }
            }
            11 -> {
                when (curDeviceNo) {
                    veh.deviceNo -> {
                        imgInner.setImageResource(R.mipmap.veh_signal_icon_big)
                    }
                    else -> {
                        imgInner.setImageResource(R.mipmap.veh_signal_icon)
                    }
                }
            }
        }
        // For markerType values with no branch, the layout's own images are kept. The view is
        // turned into the descriptor only after all images and rotations are set.
        return BitmapDescriptorFactory.fromView(view)
    }

    /**
     * 添加范围圆
     */
    fun addCircle(latLng: LatLng?, radius: Double, aMap: AMap): Circle {
        val options = CircleOptions()
        options.strokeWidth(1f) /*线宽*/
        options.fillColor(FILL_COLOR) /*填充颜色*/
        options.strokeColor(STROKE_COLOR) /*边框颜色*/
        options.center(latLng) /*中心点*/
        options.radius(radius) /*半径*/
        // The Circle returned by the map is the handle for this circle; the radius is passed
        // through unchanged.
        return aMap.addCircle(options)
    }
}

/*
 * Holds one transport task's details from a server response, with two helpers that shape raw
 * fields for display. Every field is read-only except state, so the task's state can be updated in
 * place after parsing.
 */
package com.jaltelio.driver_client_new.model.response

import com.jaltelio.common_library.utils.StringUtils

data class TaskInfoData(
    val buildUnit: String,
    val construcLocation: String,
    val construcTime: String,
    val construcType: String,
    val contactPhone: String?,
    val costsNum: String,
    val createTime: String,
    val driverName: String,
    val deviceNo: String,
    val driverPhone: String,
    val fieldName:String,
    val enterpriseName: String,
    val grade: String,
    val id: Int,
    val imperviousLevel: String,
    val loadTime: String,
    val orderNo: String,
    val plateNo: String,
    val remark: String,
    val selfNo: String,
    val siteAddress: String,
    val siteName: String,
    var state: Int,
    val siteFinishState: Int,
    val taskCubeCount: String,
    val taskNo: String,
    val startTime: String,
    val mileage:String,
    val routeId: String,
    val routeType: String,
    val transportDocumentUrl: String,
    val updateTime: String,
    val vehicleCubeWeigh: String,
    val vehicleWeigh: String,
    val openTime:String,
    val reason:String,
    val vehicleId:String
) {
    /**
     * An empty reason yields the fixed placeholder text; any other reason is returned unchanged.
     */
    fun getReasonStr() = if (reason.isEmpty()) "无" else reason
    fun getImageList():List<String>{
        // StringUtils.stringToList splits transportDocumentUrl; an empty field splits into one
        // empty entry, which is dropped.
        return StringUtils.stringToList(transportDocumentUrl).filter { it.isNotEmpty() }
    }
}

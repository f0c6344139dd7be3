/*
 * Holds one record's values as given: times stay plain strings, and state and type stay integer
 * codes with nothing parsed or checked.
 */
package com.jaltelio.driver_client_new.model.response

data class TaskSubInfoData(
    val createTime: String,
    val currentState: Int,
    val duration: Int,
    val endTime: String,
    val id: Int,
    val nickName: String,
    val orderNo: String,
    val phone: String,
    val rejectReason: String,
    val reason: String,
    val remark: String,
    val startTime: String,
    val taskNo: String,
    val type: Int,
    val updateTime: String
)

/*
 * Holds a smaller record than TaskSubInfoData, without phone, reasons, remark, type or create and
 * update times.
 */
package com.jaltelio.driver_client_new.model.response

data class TaskTimeNode(
    val currentState: Int,
    val duration: Int,
    val endTime: String,
    val id: Int,
    val nickname: String,
    val orderNo: String,
    val startTime: String,
    val taskNo: String
)

/*
 * Response envelope carrying a code, a message, a success flag and one AlarmData payload.
 */
package com.jaltelio.driver_client_new.model.response

data class VehicleAlarmModel(
    val code: Int,
    val `data`: AlarmData,
    val msg: String,
    val success: Boolean
)

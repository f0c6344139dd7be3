/*
 * Wraps a non-null list of alarm types with code, msg and success.
 */
package com.jaltelio.driver_client_new.model.response

data class AlarmTypeModel(
    val code: Int,
    val data: List<AlarmTypeData>,
    val msg: String,
    val success: Boolean
)

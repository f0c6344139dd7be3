/*
 * Wraps a page of ADAS alarms in a response envelope with code, msg and success; data itself is
 * non-null.
 */
package com.jaltelio.driver_client_new.model.response

data class AdasModel(
    val code: Int,
    val data: AdasData,
    val msg: String,
    val success: Boolean
)

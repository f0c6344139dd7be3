/*
 * Holds an alarm-file response: code, msg, success, and a data list that may be null.
 */
package com.jaltelio.driver_client_new.model.response

data class AlarmFileModel(
    val code: Int,
    val data: List<AlarmFileData>?,
    val msg: String,
    val success: Boolean
)

/*
 * Wraps a repair-list response: status code, message, success flag and RepairData payload.
 */
package com.jaltelio.driver_client_new.model.response

data class RepairListModel(
    val code: Int,
    val data: RepairData,
    val msg: String,
    val success: Boolean
)

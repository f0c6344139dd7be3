/*
 * Response envelope with string code and message and an optional string payload.
 */
package com.jaltelio.driver_client_new.model

data class HistoryVideoModel(
    val code: String,
    val data: String?,
    val msg: String
)

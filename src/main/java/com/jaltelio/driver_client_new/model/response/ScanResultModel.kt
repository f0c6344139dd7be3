/*
 * Wraps a scan response as a code and message with a non-null ScanResultData payload.
 */
package com.jaltelio.driver_client_new.model.response

data class ScanResultModel(
    val code: Int,
    val data: ScanResultData,
    val message: String
)

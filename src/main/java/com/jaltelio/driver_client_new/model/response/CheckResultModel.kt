/*
 * Pairs a status code and message with a single boolean result flag.
 */
package com.jaltelio.driver_client_new.model.response

data class CheckResultModel(
    val code: Int,
    val data: Boolean,
    val message: String
)

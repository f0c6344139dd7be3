/*
 * Generic response holding a code, message, status code string and untyped data.
 */
package com.jaltelio.driver_client_new.model.response

data class ResultModel(
        val code: Int,
        val data: Any,
        val message: String,
        val statusCode: String
)

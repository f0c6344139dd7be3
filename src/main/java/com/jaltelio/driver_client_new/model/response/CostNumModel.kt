/*
 * Wraps a response: a status code, a message and an optional string payload.
 */
package com.jaltelio.driver_client_new.model.response

data class CostNumModel(
    val code: Int,
    val `data`: String?,
    val message: String
)

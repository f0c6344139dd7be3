/*
 * Wraps a response code and message around a MessageCountData payload.
 */
package com.jaltelio.driver_client_new.model.response

data class MessageCountModel(
    val code: Int,
    val data: MessageCountData,
    val message: String
)

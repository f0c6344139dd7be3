/*
 * Pairs a response code and message with a MessageData payload.
 */
package com.jaltelio.driver_client_new.model.response

data class MessageModel(
    val code: Int,
    val data: MessageData,
    val message: String
)

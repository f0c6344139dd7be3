/*
 * Wraps a status code and msg text around a single ChannelData payload.
 */
package com.jaltelio.driver_client_new.model.response

data class ChannelModel(
    val code: Int,
    val data: ChannelData,
    val msg: String
)

/*
 * Carries channel names as one string alongside an integer channel number.
 */
package com.jaltelio.driver_client_new.model.response

data class ChannelData(
    val channelNames: String,
    val channelNumber: Int
)

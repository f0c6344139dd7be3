/*
 * Wraps version data together with a numeric code, a message and a success flag.
 */
package com.jaltelio.driver_client_new.model.response

data class NetVersionModel(
    val code: Int,
    val `data`: VersionData,
    val msg: String,
    val success: Boolean
)

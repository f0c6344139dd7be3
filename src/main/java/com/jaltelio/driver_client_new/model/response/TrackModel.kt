/*
 * Response wrapper around a DataTrack payload with code, msg and success.
 */
package com.jaltelio.driver_client_new.model.response

import java.io.Serializable

data class TrackModel(
    val code: Int,
    val data: DataTrack,
    val msg: String,
    val success: Boolean,
) : Serializable

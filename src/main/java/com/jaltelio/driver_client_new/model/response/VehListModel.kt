/*
 * Response envelope whose data list may be null, plus a code, a message and a success flag.
 */
package com.jaltelio.driver_client_new.model.response

data class VehListModel(
    val code: Int,
    val `data`: List<VehData>?,
    val msg: String,
    val success: Boolean
)

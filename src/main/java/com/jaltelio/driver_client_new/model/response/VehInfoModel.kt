/*
 * Response envelope carrying a status code, a message, a success flag and one VehInfoData.
 */
package com.jaltelio.driver_client_new.model.response

data class VehInfoModel(
    val code: Int,
    val `data`: VehInfoData,
    val msg: String,
    val success: Boolean
)

/*
 * Wraps a BindVehInfoDataX payload with a code and a message, without a success flag.
 */
package com.jaltelio.driver_client_new.model.response

data class BindVehInfoData(
    val code: Int,
    val data: BindVehInfoDataX,
    val message: String
)

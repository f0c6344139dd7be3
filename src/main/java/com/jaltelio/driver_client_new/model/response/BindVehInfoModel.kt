/*
 * Wraps a response status code and message around one BindVehInfoData payload.
 */
package com.jaltelio.driver_client_new.model.response

data class BindVehInfoModel(
    val code: Int,
    val data: BindVehInfoData,
    val message: String
)

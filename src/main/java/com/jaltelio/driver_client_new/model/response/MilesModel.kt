/*
 * Wraps MilesData with a code, msg text and a success flag.
 */
package com.jaltelio.driver_client_new.model.response

data class MilesModel(
    val code: Int,
    val data: MilesData,
    val msg: String,
    val success: Boolean
)

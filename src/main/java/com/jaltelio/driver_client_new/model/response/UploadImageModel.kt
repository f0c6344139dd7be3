/*
 * Upload response carrying a list of strings with code, msg and success.
 */
package com.jaltelio.driver_client_new.model.response

data class UploadImageModel(
    val code: Int,
    val `data`: List<String>,
    val msg: String,
    val success: Boolean
)

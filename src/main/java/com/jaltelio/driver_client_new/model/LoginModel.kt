/*
 * Login response wrapping non-null LoginData with numeric code, message and success flag.
 */
package com.jaltelio.driver_client_new.model

data class LoginModel(
    val code: Int,
    val `data`: LoginData,
    val msg: String,
    val success: Boolean
)

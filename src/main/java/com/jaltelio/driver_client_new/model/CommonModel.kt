/*
 * Response of the calls that only report whether they succeeded: a code, a message, the success
 * flag read through isSuccess() and untyped data.
 */
package com.jaltelio.driver_client_new.model

data class CommonModel(
    val code: Int,
    val `data`: Any?,
    val msg: String,
    val success: Boolean
) {
    fun isSuccess(): Boolean = success
}

/*
 * Response envelope with a code, a message and VehStateData; it has no success flag.
 */
package com.jaltelio.driver_client_new.model.response

data class VehStateModel(
    val code: Int,
    val `data`: VehStateData,
    val message: String
)

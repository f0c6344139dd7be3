/*
 * Response wrapper pairing a TotalCostData payload with code and message.
 */
package com.jaltelio.driver_client_new.model.response

data class TotalCostModel(
    val code: Int,
    val `data`: TotalCostData,
    val message: String
)

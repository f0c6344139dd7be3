/*
 * Holds a trip's total mileage and total time, both as strings.
 */
package com.jaltelio.driver_client_new.model.response

data class TotalCostData(
    val totalMileage: String,
    val totalTime: String
)

/*
 * Holds MilesRecord entries with totals and average speed, all as strings.
 */
package com.jaltelio.driver_client_new.model.response

data class MilesData(
    val averageSpeed: String,
    val records: List<MilesRecord>,
    val totalDrivingTime: String,
    val totalMileage: String,
    val totalStayTime: String
)

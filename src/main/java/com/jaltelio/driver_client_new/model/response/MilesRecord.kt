/*
 * Holds one trip's endpoints, times, duration and mileage as strings; only the two addresses are
 * settable and nullable.
 */
package com.jaltelio.driver_client_new.model.response

data class MilesRecord(
    val beginLatitude: String,
    val beginLongitude: String,
    val beginTime: String,
    val duration: String,
    val endLatitude: String,
    val endLongitude: String,
    val endTime: String,
    val mileage: String,
    var beginAddress: String?,
    var endAddress: String?
)

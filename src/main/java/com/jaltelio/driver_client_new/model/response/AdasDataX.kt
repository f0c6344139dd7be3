/*
 * Holds one ADAS alarm record as plain strings, including speed, time and the gaoDeLatitude and
 * gaoDeLongitude coordinates, so any numeric or date use needs parsing by the caller first.
 */
package com.jaltelio.driver_client_new.model.response

data class AdasDataX(
    val alarmCarSpeed: String,
    val alarmDateTime: String,
    val alarmLocation: String,
    val alarmNumStr: String,
    val alarmTypeCode: String,
    val alarmTypeName: String,
    val deviceNo: String,
    val drivingDirection: String,
    val enterpriseName: String,
    val gaoDeLatitude: String,
    val gaoDeLongitude: String,
    val id: String,
    val plateNo: String
)

/*
 * String-only record of an event's place, time, duration, speed excess, type and plate.
 */
package com.jaltelio.driver_client_new.model.response

data class RecordBean(val address: String, val beginTime: String, val duration: String, val overSpeed: String, val typeName: String, val plateNo:String,val type:String)

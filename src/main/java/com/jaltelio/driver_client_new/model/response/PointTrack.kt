/*
 * Numeric latitude and longitude pair that Java serialization can write and read.
 */
package com.jaltelio.driver_client_new.model.response

import java.io.Serializable

data class PointTrack(val lat: Double, val lng: Double) : Serializable

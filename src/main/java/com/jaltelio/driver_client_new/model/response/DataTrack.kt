/*
 * Bundles an optional list of GPS fixes with a track's point data, serializable.
 */
package com.jaltelio.driver_client_new.model.response

import java.io.Serializable

data class DataTrack(
    val gpsList: List<Gps>?,
    val point: PointTrack
) : Serializable

/*
 * Stand-in for AMap's MyLocationStyle (how the map shows the device's own position): keeps the
 * location type. AMap moves the camera to a fix unless the type is the "no center" one.
 */
package com.amap.api.maps.model

class MyLocationStyle {
    /** Null until myLocationType is called; the map then recenters on each fix. */
    var type: Int? = null
        private set

    fun myLocationType(type: Int): MyLocationStyle {
        this.type = type
        return this
    }

    internal val recenters: Boolean
        get() = type != LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER

    companion object {
        /** Shows the device's position without moving the camera (the value MonitorFragment passes). */
        const val LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER = 5
    }
}

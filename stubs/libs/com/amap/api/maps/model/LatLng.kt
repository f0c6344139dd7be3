/*
 * Stand-in for AMap's LatLng and LatLngBounds (plain coordinate values of the map SDK): a point
 * given as latitude then longitude, kept as given, and the smallest box holding the points a
 * builder was given.
 */
package com.amap.api.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {

    class Builder {
        private var south = Double.NaN
        private var west = Double.NaN
        private var north = Double.NaN
        private var east = Double.NaN

        fun include(point: LatLng?): Builder {
            if (point == null) return this
            if (south.isNaN()) {
                south = point.latitude
                north = point.latitude
                west = point.longitude
                east = point.longitude
            } else {
                south = minOf(south, point.latitude)
                north = maxOf(north, point.latitude)
                west = minOf(west, point.longitude)
                east = maxOf(east, point.longitude)
            }
            return this
        }

        fun build(): LatLngBounds {
            check(!south.isNaN()) { "no point included" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

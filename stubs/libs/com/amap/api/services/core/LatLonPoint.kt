/*
 * Stand-in for AMap's LatLonPoint (the search SDK's coordinate value): latitude then longitude,
 * as given.
 */
package com.amap.api.services.core

data class LatLonPoint(val latitude: Double, val longitude: Double)

/*
 * Stand-in for AMap's CameraPosition (the map SDK's view state): where the camera looks, at which
 * zoom level. AMap.cameraPosition hands it out so the host can see where the app moved the map.
 */
package com.amap.api.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float = 0f, val bearing: Float = 0f)

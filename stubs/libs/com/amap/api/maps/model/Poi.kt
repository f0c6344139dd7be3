/*
 * Stand-in for AMap's Poi (a named place handed to the navigation page): name, coordinate and id
 * as given.
 */
package com.amap.api.maps.model

class Poi(val name: String?, val coordinate: LatLng?, val poiId: String?)

/*
 * Stand-in for AMap's BitmapDescriptor and BitmapDescriptorFactory (marker icons of the map SDK):
 * fromView draws the view into a bitmap at once, so later changes to the view do not show;
 * fromResource keeps the resource id and the map view decodes it with its own context.
 */
package com.amap.api.maps.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.View

class BitmapDescriptor internal constructor(bitmap: Bitmap?, val resourceId: Int) {
    var bitmap: Bitmap? = bitmap
        private set

    internal fun load(context: Context): Bitmap? {
        if (bitmap == null && resourceId != 0) {
            bitmap = BitmapFactory.decodeResource(context.resources, resourceId)
        }
        return bitmap
    }
}

object BitmapDescriptorFactory {

    @JvmStatic
    fun fromView(view: View): BitmapDescriptor {
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(unspecified, unspecified)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(maxOf(1, view.measuredWidth), maxOf(1, view.measuredHeight), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return BitmapDescriptor(bitmap, 0)
    }

    @JvmStatic
    fun fromResource(resId: Int): BitmapDescriptor = BitmapDescriptor(null, resId)
}

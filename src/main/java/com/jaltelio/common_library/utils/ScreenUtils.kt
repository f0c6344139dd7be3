/*
 * Screen size and dp conversion from the system display metrics, so no Context is needed.
 * The width and height read as properties or through their getter functions.
 */
package com.jaltelio.common_library.utils

import android.content.res.Resources

object ScreenUtils {

    @get:JvmName("screenWidthPx")
    val screenWidth: Int
        get() = getScreenWidth()

    @get:JvmName("screenHeightPx")
    val screenHeight: Int
        get() = getScreenHeight()

    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())

    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}

/*
 * Screen size and dp conversion from the system display metrics, so no Context is needed.
 * The width and height read as properties or through their getters.
 */
package com.jaltelio.common_library.utils

import android.content.res.Resources

object ScreenUtils {

    val screenWidth: Int
        get() = Resources.getSystem().displayMetrics.widthPixels

    val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())

    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}

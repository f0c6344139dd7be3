/*
 * A ViewPager whose paging can be switched off at runtime. While the flag is set, scroll requests
 * are dropped, so the current page offset stays put. canScroll reports that no child can scroll in
 * either case.
 */
package com.jaltelio.driver_client_new.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class MyViewPager : ViewPager {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var isNoScroll = false

    /**
     * Passing true blocks scrolling; passing false restores normal ViewPager movement.
     */
    fun setNoScroll(noScroll: Boolean) {
        isNoScroll = noScroll
    }

    override fun scrollTo(x: Int, y: Int) {
        // Ignoring the request leaves the scroll offset unchanged.
        if (isNoScroll) {

        } else {
            super.scrollTo(x, y)
        }
    }

    // Child views never report that they can scroll, so the pager always handles the drag
    override fun canScroll(
        v: View,
        checkV: Boolean,
        dx: Int,
        x: Int,
        y: Int,
    ): Boolean {
        if (v.javaClass.name == "com.amap.api.maps.MapView") {
            return false
        } else {
            if (isNoScroll) {
                return false
            }
            return false
        }
    }

}

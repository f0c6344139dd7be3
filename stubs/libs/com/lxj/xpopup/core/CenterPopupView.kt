/*
 * Stand-in for XPopup 1.8.x's CenterPopupView (a dialog-like popup): the content sits in the
 * middle at 80% of the screen width over a dimmed window; without status-bar shadow the dim
 * leaves the status bar clear.
 */
package com.lxj.xpopup.core

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

open class CenterPopupView(context: Context) : BasePopupView(context) {
    private val dim = FrameLayout(context).apply { setBackgroundColor(Color.argb(127, 0, 0, 0)) }

    override fun placeContent(content: View) {
        val width = (resources.displayMetrics.widthPixels * 0.8f).toInt()
        dim.addView(content, LayoutParams(width, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun arrange() {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBar = if (id != 0) resources.getDimensionPixelSize(id) else 0
        (dim.layoutParams as? LayoutParams)?.topMargin = if (popupInfo.hasStatusBarShadow) 0 else statusBar
    }
}

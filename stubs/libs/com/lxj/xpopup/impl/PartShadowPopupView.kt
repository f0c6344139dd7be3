/*
 * Stand-in for XPopup 1.8.x's PartShadowPopupView (a panel that drops down under a view): the
 * content spans the width right under the builder's atView, on a dim shadow that covers the
 * window below that view.
 */
package com.lxj.xpopup.impl

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.lxj.xpopup.core.BasePopupView

open class PartShadowPopupView(context: Context) : BasePopupView(context) {
    private val shadow = FrameLayout(context).apply { setBackgroundColor(Color.argb(127, 0, 0, 0)) }

    override fun placeContent(content: View) {
        shadow.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        addView(shadow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun arrange() {
        val anchor = popupInfo.atView
        val location = IntArray(2)
        anchor?.getLocationInWindow(location)
        (shadow.layoutParams as? LayoutParams)?.topMargin = if (anchor != null) location[1] + anchor.height else 0
    }
}

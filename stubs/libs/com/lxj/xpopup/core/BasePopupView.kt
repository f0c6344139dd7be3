/*
 * Stand-in for XPopup 1.8.x's BasePopupView (a popup drawn over the activity): show() builds the
 * content from getImplLayoutId once (placed by the subclass, then onCreate and onCreated), adds the
 * popup over the whole window (the activity's decor view) and reports onShow;
 * a tap outside the content or the back key (unless the callback's onBackPressed returns true)
 * dismisses it, which removes it again and reports onDismiss. isShow is a host hook. No soft
 * keyboard is opened (the app asks for none).
 */
package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.lxj.xpopup.PopupInfo

abstract class BasePopupView(context: Context) : FrameLayout(context) {
    var popupInfo = PopupInfo()
        internal set
    private var implView: View? = null
    var isShow = false
        private set

    init {
        isFocusableInTouchMode = true
    }

    protected open fun getImplLayoutId(): Int = 0

    protected open fun onCreate() {}

    /** Content for a popup without a layout id. */
    internal open fun createDefaultContent(): View? = null

    /** Adds the built content to this popup in its place. */
    internal abstract fun placeContent(content: View)

    /** Fits the placed content to the window before each show. */
    internal open fun arrange() {}

    open fun show(): BasePopupView {
        if (isShow) return this
        val activity = activityOf(context) ?: return this
        if (implView == null) {
            val id = getImplLayoutId()
            val view = if (id != 0) LayoutInflater.from(context).inflate(id, this, false) else createDefaultContent()
            if (view != null) {
                implView = view
                placeContent(view)
            }
            onCreate()
            popupInfo.callback?.onCreated()
        }
        arrange()
        (activity.window.decorView as ViewGroup).addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        isShow = true
        requestFocus()
        popupInfo.callback?.onShow()
        return this
    }

    open fun dismiss() {
        if (!isShow) return
        isShow = false
        (parent as? ViewGroup)?.removeView(this)
        popupInfo.callback?.onDismiss()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isShow && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP && popupInfo.callback?.onBackPressed() != true) dismiss()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && !insideContent(event.x, event.y)) dismiss()
        return true
    }

    private fun insideContent(x: Float, y: Float): Boolean {
        val view = implView ?: return false
        val own = IntArray(2).also { getLocationInWindow(it) }
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val wx = x + own[0]
        val wy = y + own[1]
        return wx >= at[0] && wx <= at[0] + view.width && wy >= at[1] && wy <= at[1] + view.height
    }

    private fun activityOf(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> activityOf(context.baseContext)
        else -> null
    }
}

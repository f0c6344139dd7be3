/*
 * Stand-in for XPopup 1.8.x's XPopup.Builder (the popup library's builder): collects the options
 * and hands them to the popup it returns; the popup shows itself on show().
 */
package com.lxj.xpopup

import android.content.Context
import android.view.View
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.interfaces.XPopupCallback

class XPopup private constructor() {

    class Builder(private val context: Context) {
        private val info = PopupInfo()

        fun hasStatusBarShadow(has: Boolean?): Builder = apply { info.hasStatusBarShadow = has ?: false }

        fun autoOpenSoftInput(open: Boolean?): Builder = apply { info.autoOpenSoftInput = open ?: false }

        fun atView(view: View?): Builder = apply { info.atView = view }

        fun setPopupCallback(callback: XPopupCallback?): Builder = apply { info.callback = callback }

        fun asCustom(popup: BasePopupView): BasePopupView {
            popup.popupInfo = info
            return popup
        }

        fun asLoading(title: String?): LoadingPopupView {
            val popup = LoadingPopupView(context, title)
            popup.popupInfo = info
            return popup
        }
    }
}

/** The options a Builder collected for one popup. */
class PopupInfo {
    var hasStatusBarShadow = false
    var autoOpenSoftInput = false
    var atView: View? = null
    var callback: XPopupCallback? = null
}

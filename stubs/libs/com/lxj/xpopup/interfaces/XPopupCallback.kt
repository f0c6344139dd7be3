/*
 * Stand-in for XPopup 1.8.x's XPopupCallback (popup lifecycle callbacks): onCreated once the
 * content is built, onShow when shown, onDismiss when gone, onBackPressed on the back key
 * (true keeps the popup open).
 */
package com.lxj.xpopup.interfaces

interface XPopupCallback {
    fun onCreated()
    fun onShow()
    fun onDismiss()
    fun onBackPressed(): Boolean
}

/*
 * Stand-in for XPopup 1.8.x's LoadingPopupView (a centered progress popup): shows the title; with
 * bindLayout the given layout is used and the title goes into its view with id name "tv_title".
 */
package com.lxj.xpopup.impl

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView

class LoadingPopupView(context: Context, private val title: String?) : CenterPopupView(context) {
    private var layoutId = 0
    private val titleId = View.generateViewId()

    fun bindLayout(layoutId: Int): LoadingPopupView {
        this.layoutId = layoutId
        return this
    }

    override fun getImplLayoutId(): Int = layoutId

    override fun createDefaultContent(): View = TextView(context).apply {
        id = titleId
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
    }

    override fun onCreate() {
        super.onCreate()
        val named = resources.getIdentifier("tv_title", "id", context.packageName)
        val titleView = (if (named != 0) findViewById<TextView>(named) else null) ?: findViewById(titleId)
        if (!title.isNullOrEmpty()) titleView?.text = title
    }
}

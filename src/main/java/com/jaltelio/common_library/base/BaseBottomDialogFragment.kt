/*
 * A dialog fragment anchored to the bottom of the screen, inset by a side margin and a bottom
 * margin in pixels. Subclasses name their layout through getLayoutRes().
 */
package com.jaltelio.common_library.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.fragment.app.DialogFragment

import com.jaltelio.common_library.utils.ScreenUtils

abstract class BaseBottomDialogFragment(private val margin: Int, private val bottomMargin: Int) : DialogFragment() {

    abstract fun getLayoutRes(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutRes(), container, false)
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setGravity(Gravity.BOTTOM)
        val params = window.attributes
        params.width = ScreenUtils.screenWidth - 2 * margin
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.y = bottomMargin
        window.attributes = params
    }
}

/*
 * Stateless helpers used across the app for text color, toasts, enabled-state styling, soft
 * keyboard control, dp/px conversion, screen size and removing a character from a string. They do
 * not depend on each other. The unit converters read the system display density rather than any
 * Context. The toast is made with the application instance, so callers need no Context.
 */
package com.jaltelio.driver_client_new.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.jaltelio.MyApplication

/**
 * 设置 TextView 颜色
 */
fun TextView.setTxtColor(context: Context?, colorRes: Int) {
    // A null context makes the call do nothing, so the current text color is kept.
    context?.let {
        setTextColor(ContextCompat.getColor(context, colorRes))
    }
}

fun String.show(duration: Int = Toast.LENGTH_SHORT) =
    Toast.makeText(MyApplication.instance, this, duration).show()

/**
 * Opacity and enabled state always change together, so a disabled view is both dimmed to half and
 * unclickable.
 */
fun View.boostAlphaEnable(enable: Boolean) {
    if (enable) {
        alpha = 1f
        isEnabled = true
    } else {
        alpha = 0.5f
        isEnabled = false
    }
}

/**
 * 显示键盘
 */
fun Activity.showKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    var v = currentFocus
    if (v == null) {
        // When nothing has focus, a throwaway focusable view is created and asked for focus, so
        // showSoftInput has a view to target.
        v = View(this)
        v.isFocusable = true
        v.isFocusableInTouchMode = true
        v.requestFocus()
    }
    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED)
}

/**
 * 隐藏键盘
 */
fun Activity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    var v = currentFocus
    if (v == null) {
        v = View(this)
    }
    imm.hideSoftInputFromWindow(v.windowToken, 0)
}

/**
 * dp 转 px
 */
fun dp2px(dpValue: Float): Int {
    val scale = Resources.getSystem().displayMetrics.density
    // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 10dp gives 27.5 +
    // 0.5 = 28.
    return (dpValue * scale + 0.5f).toInt()
}

/**
 * px 转 dp
 */
fun px2dp(pxValue: Float): Int {
    val scale = Resources.getSystem().displayMetrics.density
    return (pxValue / scale + 0.5f).toInt()
}

/**
 * 获取屏幕宽
 */
fun Context.getScreenWidth(): Int {
    val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val outMetrics = DisplayMetrics()
    wm.defaultDisplay.getMetrics(outMetrics)
    return outMetrics.widthPixels
}

/**
 * 获取屏幕高
 */
fun Context.getScreenHeight(): Int {
    val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val outMetrics = DisplayMetrics()
    wm.defaultDisplay.getMetrics(outMetrics)
    return outMetrics.heightPixels
}

/**
 * 去除字符串中指定字符
 */
fun String.delete(delStr: Char): String {
    // Keeps every character except delStr, in their original order; "a-b-c".delete('-') gives
    // "abc", and an empty receiver gives an empty string.
    var newStr = ""
    for (element in this) {
        if (element != delStr) {
            newStr += element.toString()
        }
    }
    return newStr
}

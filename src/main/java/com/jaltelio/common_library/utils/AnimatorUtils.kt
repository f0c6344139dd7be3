/*
 * Small animations: a horizontal shake for a view that holds a wrong entry, and an integer
 * ValueAnimator that is started here and handed back so the caller can cancel it.
 */
package com.jaltelio.common_library.utils

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View

object AnimatorUtils {

    fun showVibrateAnimator(view: View) {
        ObjectAnimator.ofFloat(view, "translationX", 0f, 20f, -20f, 20f, -20f, 10f, -10f, 0f)
            .setDuration(500)
            .start()
    }

    /**
     * Counts from start to end and back again without end, one second each way.
     */
    fun getValueAnimator(start: Int, end: Int, listener: ValueAnimator.AnimatorUpdateListener): ValueAnimator {
        val animator = ValueAnimator.ofInt(start, end)
        animator.duration = 1000
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.REVERSE
        animator.addUpdateListener(listener)
        animator.start()
        return animator
    }
}

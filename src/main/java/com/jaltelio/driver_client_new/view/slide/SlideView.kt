/*
 * Slide to confirm: a track with a text and a thumb that the driver drags to the far end. Letting
 * go near the end reports a completed slide to the listener; anywhere else the thumb springs
 * back. A disabled view ignores drags and shows the disabled track colour.
 */
package com.jaltelio.driver_client_new.view.slide

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

class SlideView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    interface OnSlideCompleteListener {
        fun onSlideComplete(view: SlideView?)
    }

    /**
     * One drawable is the view's background for its whole life; updateTrack recolours it in place
     * instead of replacing it.
     */
    private val track = GradientDrawable()
    private val textView = TextView(context)
    private val seekBar = SeekBar(context)
    private var listener: OnSlideCompleteListener? = null
    /**
     * Null until setSlideBackgroundColor is called. While it is null, the track keeps the colour
     * set in init whatever the enabled state.
     */
    private var slideColor: ColorStateList? = null

    init {
        // This is 24 dp in pixels. At density 2 the corners get a 48 px radius and the thumb below
        // is 96 px across, so the round thumb matches the rounded ends.
        val radius = 24 * resources.displayMetrics.density
        track.cornerRadius = radius
        track.setColor(Color.parseColor("#1E6FFF"))
        background = track
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Color.WHITE)
        textView.textSize = 16f
        // Added before the seek bar, so the bar is drawn on top and gets the touches while the
        // text shows through its transparent track.
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        seekBar.max = 100
        // A transparent progress drawable hides the filled part, leaving only the thumb visible
        // over the coloured track.
        seekBar.progressDrawable = GradientDrawable().apply { setColor(Color.TRANSPARENT) }
        seekBar.thumb = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.WHITE)
            setSize((2 * radius).toInt(), (2 * radius).toInt())
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {
                // Completion needs at least nine tenths of max, in integer maths: 100 * 9 / 10 =
                // 90. Letting go at 90 completes the slide, and letting go at 89 springs the thumb
                // back.
                val completed = bar.progress >= bar.max * 9 / 10
                // The thumb is reset before the listener runs, so it is back at the start on both
                // outcomes.
                bar.progress = 0
                // isEnabled is checked here as well as through the disabled seek bar, so a release
                // reaches the listener only while the view is enabled.
                if (completed && isEnabled) listener?.onSlideComplete(this@SlideView)
            }
        })
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setSlideBackgroundColor(color: ColorStateList) {
        slideColor = color
        updateTrack()
    }

    fun setOnSlideCompleteListener(listener: OnSlideCompleteListener) {
        this.listener = listener
    }

    fun setText(text: CharSequence) {
        textView.text = text
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Disabling the seek bar itself is what stops drags, because View.setEnabled on this
        // layout does not pass the state to its children.
        seekBar.isEnabled = enabled
        updateTrack()
    }

    private fun updateTrack() {
        // With no colour list set there is nothing to pick from, so the track colour is left as it
        // is.
        val color = slideColor ?: return
        // A negative attribute means "not enabled" in a state set, so a disabled view picks the
        // list's disabled colour. A list with no matching entry falls back to its default colour.
        val state = if (isEnabled) intArrayOf(android.R.attr.state_enabled) else intArrayOf(-android.R.attr.state_enabled)
        track.setColor(color.getColorForState(state, color.defaultColor))
    }
}

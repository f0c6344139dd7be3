/*
 * A RelativeLayout whose height can follow its measured width by a fixed ratio. The ratio comes
 * from the RatioRelativeLayout_ratio XML attribute or from setRatio. When the ratio is non-zero,
 * onMeasure swaps the incoming height spec for an exact one before normal RelativeLayout measuring
 * runs.
 */
package com.jaltelio.common_library.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import com.jaltelio.common_library.R

class RatioRelativeLayout : RelativeLayout {
    /**
     * Zero means no ratio is applied. Only the two-argument constructor reads this value from
     * attributes.
     */
    private var ratio: Float = 0.toFloat()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RatioRelativeLayout)
        ratio = a.getFloat(R.styleable.RatioRelativeLayout_ratio, 0f)
        a.recycle()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        val paramsHeight: Int
        if (ratio != 0f) {
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            // For example, a width of 400 px and a ratio of 0.5 give a height of 200; toInt drops
            // any fraction.
            paramsHeight = (width * ratio).toInt()
            heightSpec = View.MeasureSpec.makeMeasureSpec(
                paramsHeight,
                View.MeasureSpec.EXACTLY
            )
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }

    /**
     * The new ratio applies on the next measure pass, because nothing here requests a layout.
     */
    fun setRatio(ratio: Float) {
        this.ratio = ratio
    }
}

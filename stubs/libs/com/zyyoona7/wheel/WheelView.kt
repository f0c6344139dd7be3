/*
 * Stand-in for zyyoona7's WheelView<T> (com.zyyoona7.wheel, a scrolling picker wheel): draws
 * visibleItems rows of text around the selected one, dividers around it when shown; a vertical
 * swipe moves the selection by whole rows (wrapping when cyclic). Each change of the selected
 * position, by swipe or setSelectedItemPosition, goes to the OnItemSelectedListener; new data keeps
 * the position, clamped. data, dividerType and dividerColor work both as properties and as set
 * calls (the pickers use both); data also takes lists for wheels held as WheelView<*>.
 */
package com.zyyoona7.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

/**
 * Draws and picks rows that are each text size plus line spacing tall, so the measured height is
 * that times visibleItems and the width fits the widest item. On release the swipe distance is
 * divided by the row height and rounded, and a downward swipe lowers the position: with text size
 * 30 and spacing 10 a row is 40, so dragging down 90 pixels gives 2.25, rounded to 2, and the
 * selection moves up two rows. isCurved and isSmoothScroll change nothing in this stub.
 */
open class WheelView<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun interface OnItemSelectedListener<T> {
        fun onItemSelected(wheelView: WheelView<T>, data: T, position: Int)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var items: List<*> = emptyList<Any?>()
    private var listener: OnItemSelectedListener<T>? = null
    private var lineSpacing = 0f
    private var dividerHeight = 1f
    private var normalColor = Color.GRAY
    private var selectedColor = Color.BLACK
    private var dividerKind = DIVIDER_TYPE_FILL
    private var dividerTint = Color.LTGRAY
    private var downY = 0f

    var selectedItemPosition = 0
        private set
    var visibleItems = 5
    var isShowDivider = false
    var isCurved = false
    var isCyclic = false

    var data: List<*>
        get() = items
        @JvmName("dataAssign") set(value) {
            items = value
            selectedItemPosition = selectedItemPosition.coerceIn(0, maxOf(0, value.size - 1))
            requestLayout()
            invalidate()
        }

    fun setData(data: List<T>) {
        this.data = data
    }

    var dividerType: Int
        get() = dividerKind
        @JvmName("dividerTypeAssign") set(value) = setDividerType(value)

    fun setDividerType(type: Int) {
        dividerKind = type
    }

    var dividerColor: Int
        get() = dividerTint
        @JvmName("dividerColorAssign") set(value) = setDividerColor(value)

    fun setDividerColor(color: Int) {
        dividerTint = color
    }

    @Suppress("UNCHECKED_CAST")
    fun setOnItemSelectedListener(listener: OnItemSelectedListener<in T>?) {
        this.listener = listener as OnItemSelectedListener<T>?
    }

    @Suppress("UNCHECKED_CAST")
    fun setSelectedItemPosition(position: Int, isSmoothScroll: Boolean) {
        if (items.isEmpty()) return
        val target = if (isCyclic) Math.floorMod(position, items.size) else position.coerceIn(0, items.size - 1)
        if (target == selectedItemPosition) return
        selectedItemPosition = target
        invalidate()
        listener?.onItemSelected(this, items[target] as T, target)
    }

    fun setTextSize(size: Float, isSp: Boolean) {
        paint.textSize = if (isSp) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.displayMetrics) else size
    }

    fun setLineSpacing(spacing: Float) {
        lineSpacing = spacing
    }

    fun setDividerHeight(height: Float, isDp: Boolean) {
        dividerHeight = if (isDp) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, resources.displayMetrics) else height
    }

    fun setNormalItemTextColor(color: Int) {
        normalColor = color
    }

    fun setSelectedItemTextColor(color: Int) {
        selectedColor = color
    }

    private fun rowHeight() = paint.textSize + lineSpacing

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textWidth = items.maxOfOrNull { paint.measureText(it.toString()) } ?: 0f
        setMeasuredDimension(resolveSize(textWidth.toInt() + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize((rowHeight() * visibleItems).toInt() + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val row = rowHeight()
        val centerY = height / 2f
        if (isShowDivider) {
            paint.color = dividerTint
            paint.strokeWidth = dividerHeight
            canvas.drawLine(0f, centerY - row / 2, width.toFloat(), centerY - row / 2, paint)
            canvas.drawLine(0f, centerY + row / 2, width.toFloat(), centerY + row / 2, paint)
        }
        for (offset in -visibleItems / 2..visibleItems / 2) {
            var index = selectedItemPosition + offset
            if (isCyclic && items.isNotEmpty()) index = Math.floorMod(index, items.size)
            if (index !in items.indices) continue
            paint.color = if (offset == 0) selectedColor else normalColor
            canvas.drawText(items[index].toString(), width / 2f, centerY + offset * row + paint.textSize / 3, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_UP -> setSelectedItemPosition(selectedItemPosition - ((event.y - downY) / rowHeight()).roundToInt(), true)
        }
        return true
    }

    companion object {
        const val DIVIDER_TYPE_FILL = 0
    }
}

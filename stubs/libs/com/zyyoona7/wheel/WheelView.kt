/*
 * Stand-in for zyyoona7's WheelView<T> (com.zyyoona7.wheel, a scrolling picker wheel): draws the
 * items around the selected one (visibleItems rows; curved makes far rows smaller and fainter),
 * with dividers around the middle row. A vertical drag moves the selection by whole rows (wrapping
 * when cyclic). Every change of the selected position, by drag or by setSelectedItemPosition,
 * reports to the OnItemSelectedListener. New data keeps the position, clamped to the new size.
 * data and dividerType / dividerColor are reachable both as properties and through set calls, as
 * the pickers use both; data also takes lists of another element type for wheels held as
 * WheelView<*>.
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
import kotlin.math.abs
import kotlin.math.roundToInt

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
    private var lineSpacing = dp(2f)
    private var dividerHeight = dp(1f)
    private var normalColor = Color.GRAY
    private var selectedColor = Color.BLACK
    private var dividerKind = DIVIDER_TYPE_FILL
    private var dividerTint = Color.LTGRAY
    private var dragOffset = 0f
    private var lastY = 0f

    var selectedItemPosition = 0
        private set
    var visibleItems = 5
        set(value) {
            field = maxOf(1, value)
            requestLayout()
        }
    var isShowDivider = false
        set(value) {
            field = value
            invalidate()
        }
    var isCurved = true
        set(value) {
            field = value
            invalidate()
        }
    var isCyclic = false

    init {
        paint.textSize = dp(16f)
    }

    var data: List<*>
        @JvmName("dataValue") get() = items
        @JvmName("dataAssign") set(value) {
            items = value
            selectedItemPosition = if (value.isEmpty()) 0 else selectedItemPosition.coerceIn(0, value.size - 1)
            requestLayout()
            invalidate()
        }

    fun setData(data: List<T>) {
        this.data = data
    }

    @Suppress("UNCHECKED_CAST")
    val selectedItemData: T?
        get() = items.getOrNull(selectedItemPosition) as T?

    var dividerType: Int
        @JvmName("dividerTypeValue") get() = dividerKind
        @JvmName("dividerTypeAssign") set(value) = setDividerType(value)

    fun setDividerType(type: Int) {
        dividerKind = type
        invalidate()
    }

    var dividerColor: Int
        @JvmName("dividerColorValue") get() = dividerTint
        @JvmName("dividerColorAssign") set(value) = setDividerColor(value)

    fun setDividerColor(color: Int) {
        dividerTint = color
        invalidate()
    }

    @Suppress("UNCHECKED_CAST")
    fun setOnItemSelectedListener(listener: OnItemSelectedListener<in T>?) {
        this.listener = listener as OnItemSelectedListener<T>?
    }

    fun setSelectedItemPosition(position: Int, isSmoothScroll: Boolean) {
        if (items.isEmpty()) return
        val target = if (isCyclic) Math.floorMod(position, items.size) else position.coerceIn(0, items.size - 1)
        if (target == selectedItemPosition) return
        selectedItemPosition = target
        invalidate()
        @Suppress("UNCHECKED_CAST")
        listener?.onItemSelected(this, items[target] as T, target)
    }

    fun setTextSize(size: Float, isSp: Boolean) {
        paint.textSize = if (isSp) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.displayMetrics) else size
        requestLayout()
    }

    fun setLineSpacing(spacing: Float) {
        lineSpacing = spacing
        requestLayout()
    }

    fun setDividerHeight(height: Float, isDp: Boolean) {
        dividerHeight = if (isDp) dp(height) else height
        invalidate()
    }

    fun setNormalItemTextColor(color: Int) {
        normalColor = color
        invalidate()
    }

    fun setSelectedItemTextColor(color: Int) {
        selectedColor = color
        invalidate()
    }

    private fun dp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    private fun rowHeight() = paint.textSize + lineSpacing

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textWidth = items.maxOfOrNull { paint.measureText(it.toString()) } ?: 0f
        val width = resolveSize((textWidth + paddingLeft + paddingRight + dp(16f)).toInt(), widthMeasureSpec)
        val height = resolveSize((rowHeight() * visibleItems + paddingTop + paddingBottom).toInt(), heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val row = rowHeight()
        val centerY = height / 2f
        if (isShowDivider) {
            paint.color = dividerTint
            paint.strokeWidth = dividerHeight
            val inset = if (dividerKind == DIVIDER_TYPE_FILL) 0f else width / 4f
            canvas.drawLine(inset, centerY - row / 2, width - inset, centerY - row / 2, paint)
            canvas.drawLine(inset, centerY + row / 2, width - inset, centerY + row / 2, paint)
        }
        if (items.isEmpty()) return
        val textSize = paint.textSize
        val half = visibleItems / 2 + 1
        for (offset in -half..half) {
            var index = selectedItemPosition + offset
            if (isCyclic) index = Math.floorMod(index, items.size) else if (index !in items.indices) continue
            val y = centerY + offset * row + dragOffset
            val distance = abs(y - centerY) / (row * half)
            paint.color = if (offset == 0 && dragOffset == 0f) selectedColor else normalColor
            if (isCurved) {
                paint.textSize = textSize * (1f - 0.3f * distance.coerceAtMost(1f))
                paint.alpha = (255 * (1f - 0.6f * distance.coerceAtMost(1f))).toInt()
            }
            canvas.drawText(items[index].toString(), width / 2f, y + paint.textSize / 3, paint)
            paint.textSize = textSize
            paint.alpha = 255
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                dragOffset += event.y - lastY
                lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val rows = (dragOffset / rowHeight()).roundToInt()
                dragOffset = 0f
                setSelectedItemPosition(selectedItemPosition - rows, true)
                invalidate()
            }
        }
        return true
    }

    companion object {
        const val DIVIDER_TYPE_FILL = 0
    }
}

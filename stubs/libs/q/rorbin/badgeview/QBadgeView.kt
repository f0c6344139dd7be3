/*
 * Stand-in for BadgeView's QBadgeView and Badge (q.rorbin.badgeview, a number bubble drawn over
 * another view): QBadgeView is a small red round label; bindTarget puts it in the top end corner
 * of the target FrameLayout and returns the Badge that sets its number: 0 hides it, above 99
 * shows "99+".
 * The number is reachable both as badgeNumber and through setBadgeNumber, as the app uses both.
 */
package q.rorbin.badgeview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

abstract class Badge {
    abstract fun setBadgeNumber(number: Int): Badge

    protected abstract fun number(): Int

    var badgeNumber: Int
        get() = number()
        @JvmName("badgeNumberAssign") set(value) {
            setBadgeNumber(value)
        }
}

class QBadgeView(context: Context?) : TextView(context) {
    private var number = 0

    private val badge = object : Badge() {
        override fun setBadgeNumber(number: Int): Badge {
            this@QBadgeView.number = number
            text = if (number > 99) "99+" else number.toString()
            visibility = if (number == 0) View.GONE else View.VISIBLE
            return this
        }

        override fun number(): Int = number
    }

    init {
        val density = resources.displayMetrics.density
        setTextColor(Color.WHITE)
        textSize = 10f
        gravity = Gravity.CENTER
        minWidth = (16 * density).toInt()
        minHeight = (16 * density).toInt()
        setPadding((4 * density).toInt(), 0, (4 * density).toInt(), 0)
        background = GradientDrawable().apply {
            setColor(Color.rgb(232, 74, 95))
            cornerRadius = 8 * density
        }
        visibility = View.GONE
    }

    fun bindTarget(target: View?): Badge {
        (parent as? ViewGroup)?.removeView(this)
        (target as? FrameLayout)?.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        return badge
    }
}

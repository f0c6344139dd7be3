/*
 * Stand-in for SmartRefreshLayout 1.x: a container around one scrolling list. Pulling down while
 * the list is at its top starts a refresh; pulling up at its bottom starts a load-more, unless the
 * last load said there is no more data (a refresh or resetNoMoreData clears that). Each starts only when no other is
 * running and reports to its listener; finishRefresh/finishLoadMore end it. autoRefresh and
 * autoLoadMore start them as the gestures do.
 */
package com.scwang.smartrefresh.layout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class SmartRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), RefreshLayout {

    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var downY = 0f
    private var noMoreData = false
    private var scrollContentWhenLoaded = true

    var isRefreshing = false
        private set
    var isLoading = false
        private set

    fun setOnRefreshListener(listener: OnRefreshListener): SmartRefreshLayout {
        refreshListener = listener
        return this
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener): SmartRefreshLayout {
        loadMoreListener = listener
        return this
    }

    fun setEnableScrollContentWhenLoaded(enabled: Boolean): SmartRefreshLayout {
        scrollContentWhenLoaded = enabled
        return this
    }

    fun autoRefresh(): Boolean {
        if (isRefreshing || isLoading || refreshListener == null) return false
        isRefreshing = true
        noMoreData = false
        refreshListener?.onRefresh(this)
        return true
    }

    fun autoLoadMore(): Boolean {
        if (isRefreshing || isLoading || noMoreData || loadMoreListener == null) return false
        isLoading = true
        loadMoreListener?.onLoadMore(this)
        return true
    }

    override fun finishRefresh(): RefreshLayout {
        isRefreshing = false
        return this
    }

    override fun finishLoadMore(): RefreshLayout {
        isLoading = false
        if (scrollContentWhenLoaded) content()?.scrollBy(0, height / 2)
        return this
    }

    override fun finishLoadMoreWithNoMoreData(): RefreshLayout {
        isLoading = false
        noMoreData = true
        return this
    }

    override fun resetNoMoreData(): RefreshLayout {
        noMoreData = false
        return this
    }

    private fun content(): View? = if (childCount > 0) getChildAt(0) else null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - downY
                val child = content() ?: return false
                if (dy > touchSlop() && !child.canScrollVertically(-1)) return true
                if (dy < -touchSlop() && !child.canScrollVertically(1)) return true
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_UP -> {
                val dy = event.y - downY
                if (dy > height / 6) autoRefresh() else if (dy < -height / 6) autoLoadMore()
            }
        }
        return true
    }

    private fun touchSlop() = 8 * resources.displayMetrics.density
}

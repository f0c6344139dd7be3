/*
 * Stand-in for SmartRefreshLayout 1.x's RefreshLayout interface (the 2.x release served by the
 * registry is built on the pre-AndroidX support library and cannot be inflated here): the calls
 * that end a refresh or a load-more, and the one that allows load-more again after the end.
 */
package com.scwang.smartrefresh.layout.api

interface RefreshLayout {
    fun finishRefresh(): RefreshLayout

    fun finishLoadMore(): RefreshLayout

    fun finishLoadMoreWithNoMoreData(): RefreshLayout

    fun resetNoMoreData(): RefreshLayout
}

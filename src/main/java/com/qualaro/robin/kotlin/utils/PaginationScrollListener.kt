package com.qualaro.robin.kotlin.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onLoadMore once each time a downward scroll reaches the end of the list, with the page
 * number, the current item count and the list.
 */
class PaginationScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val onLoadMore: (page: Int, totalItems: Int, view: RecyclerView) -> Unit
) : RecyclerView.OnScrollListener() {
    private var page = 0
    private var atEnd = false

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val reached = layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 1
        if (reached && !atEnd && dy > 0) onLoadMore(++page, layoutManager.itemCount, recyclerView)
        atEnd = reached
    }
}

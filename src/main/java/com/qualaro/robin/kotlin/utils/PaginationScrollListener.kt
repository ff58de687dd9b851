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
    private var calledAtCount = -1

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val total = layoutManager.itemCount
        if (layoutManager.findLastCompletelyVisibleItemPosition() != total - 1) calledAtCount = -1
        else if (dy > 0 && calledAtCount != total) {
            calledAtCount = total
            onLoadMore(++page, total, recyclerView)
        }
    }
}

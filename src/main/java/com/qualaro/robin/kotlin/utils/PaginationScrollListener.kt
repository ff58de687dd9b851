package com.qualaro.robin.kotlin.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onLoadMore when a downward scroll reaches the end of the list, once for each item count,
 * with the page number, the current item count and the list.
 */
class PaginationScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val onLoadMore: (page: Int, totalItems: Int, view: RecyclerView) -> Unit
) : RecyclerView.OnScrollListener() {
    private var page = 0
    private var calledAtCount = -1

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val total = layoutManager.itemCount
        if (dy > 0 && calledAtCount != total && layoutManager.findLastCompletelyVisibleItemPosition() == total - 1) {
            calledAtCount = total
            onLoadMore(++page, total, recyclerView)
        }
    }
}

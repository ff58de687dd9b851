/*
 * Shows a two-column grid of replay videos for the category passed in the activity intent, loading
 * it page by page through ReplayVideoViewModel. setupViews must run first, once the view exists,
 * because it creates the adapter and the scroll listener that loadVideos relies on. Each
 * successful page is appended to the adapter and moves the paging position to the last video
 * received. The startTime and cursor fields carry that position from one request to the next. A
 * shimmer placeholder covers the first load, and a "load more" row covers later ones.
 */
package com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReplayLiveVideo.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.shopwhitetree.R
import com.qualaro.robin.kotlin.data.factory.ViewModelFactory
import com.qualaro.robin.kotlin.data.viewmodel.ReplayVideoViewModel
import com.qualaro.robin.kotlin.ui.live.replay.adapter.ReplayCollectionAdapter
import com.qualaro.robin.kotlin.utils.DialogUtils
import com.qualaro.robin.kotlin.utils.PaginationScrollListener

class BlynkReplayCollectionFragment : Fragment(), LifecycleObserver {

    /**
     * Created lazily on its first use, which is in loadVideos, so the context is read only after
     * the fragment is attached.
     */
    private val viewModel: ReplayVideoViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireContext()))
            .get(ReplayVideoViewModel::class.java)
    }

    var adapter: ReplayCollectionAdapter? = null
        private set

    private var scrollListener: PaginationScrollListener? = null

    /**
     * Both start empty, which makes the first request fetch the first page; after each non-empty
     * page they hold the last video's start_time and value as strings.
     */
    var startTime = ""
    var cursor    = ""

    private var replayCategory    = ""
    private var itemAspectRatio   = 1.5f
    private var viewsCountEnabled = true

    /**
     * Starts at -1 and is replaced by the last video's start_time after each non-empty page;
     * together with startTime it decides whether an empty or failed page shows an alert.
     */
    var lastStartTime = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(
        R.layout.blynk_fragment_replay_collection, container, false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Reads intent extras, configures RecyclerView + adapter,
     * shows shimmer, and starts first page load.
     */
    fun setupViews() {
        try {
            // When an extra is absent, the defaults stay in place: an empty category, and view
            // counts shown.
            if (requireActivity().intent.hasExtra("replayCategory")) {
                replayCategory = requireActivity().intent.getStringExtra("replayCategory")!!
            }
            if (requireActivity().intent.hasExtra("isViewsCountEnabled")) {
                viewsCountEnabled = requireActivity().intent
                    .getBooleanExtra("isViewsCountEnabled", true)
            }

            // Two columns; PaginationScrollListener receives the same layout manager so it can
            // work out the scroll position.
            val layoutManager = GridLayoutManager(requireContext(), 2)
            val recyclerView  = requireView().findViewById<RecyclerView>(R.id.recycler_collections)
            recyclerView.layoutManager = layoutManager

            // The three callback arguments are ignored, because the next page is defined entirely
            // by the current startTime and cursor.
            scrollListener = PaginationScrollListener(layoutManager) { _, _, _ ->
                // Load the next page on scroll
                loadVideos()
            }

            adapter = ReplayCollectionAdapter(
                requireContext(),
                viewsCountEnabled,
                itemAspectRatio
            )

            recyclerView.adapter = adapter
            recyclerView.addOnScrollListener(scrollListener!!)

            // The shimmer is shown before the first request, and either callback of that request
            // hides it again.
            showShimmer()
            loadVideos()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupListeners() {
    }

    /**
     * Calls the ViewModel to fetch next page.
     * On success: appends videos to adapter, updates cursor + startTime.
     * On an empty or failed response: hides the shimmer, shows the message once paging has started.
     * On error:   hides the shimmer and the progress view, shows retry dialog if no internet.
     */
    private fun loadVideos() {
        try {
            // On the first page startTime is still empty, so only the shimmer is visible and the
            // "load more" row stays hidden.
            if (startTime.isNotEmpty()) {
                requireView().findViewById<LinearLayoutCompat>(R.id.load_more_progress)
                    .visibility = View.VISIBLE
            }

            // The size is captured before the request so the insert range starts at the old end of
            // the list; for example, 10 items plus 6 new ones gives notifyItemRangeInserted(10,
            // 6).
            val currentSize = adapter!!.itemCount

            viewModel.fetchReplayVideos(
                replayCategory, startTime, cursor,
                { response ->
                    val status = response.status
                    // A page counts as a success only when the status text contains "success" and
                    // the list of videos is non-empty.
                    if (status.contains("success") &&
                        response.videos!!.isNotEmpty()) {

                        hideShimmer()
                        requireView().findViewById<LinearLayoutCompat>(
                            R.id.load_more_progress
                        ).visibility = View.GONE

                        // The next request continues after this video, so the paging position
                        // moves forward only when a page actually returned items.
                        val lastVideo = response.videos!!.last()
                        startTime = lastVideo.start_time.toString()
                        cursor    = lastVideo.value.toString()

                        adapter!!.items.addAll(response.videos!!)
                        adapter!!.notifyItemRangeInserted(
                            currentSize,
                            response.videos!!.size
                        )

                        lastStartTime = lastVideo.start_time!!.toInt()

                    } else {
                        // Failed or empty response
                        hideShimmer()
                        requireView().findViewById<LinearLayoutCompat>(
                            R.id.load_more_progress
                        ).visibility = View.GONE

                        // The alert appears only after at least one page has loaded, so a failed
                        // or empty first page hides the shimmer without showing a dialog.
                        if (startTime.isNotEmpty() && lastStartTime != 0) {
                            DialogUtils.showAlertDialog(
                                requireActivity(),
                                response.message!!,
                                requireActivity().getString(R.string.blynk_label_alert_positive_ok),
                                { }
                            )
                        }
                    }
                },
                { throwable ->
                    hideShimmer()
                    requireView().findViewById<LinearLayoutCompat>(
                        R.id.load_more_progress
                    ).visibility = View.GONE

                    // The retry dialog is shown only when the error message matches this text
                    // exactly. Retrying calls loadVideos again with the same startTime and cursor.
                    if (throwable.message == "NO INTERNET CONNECTION") {
                        DialogUtils.showNoInternetDialog(
                            requireActivity(),
                            { loadVideos() }
                        )
                    }
                }
            )

        } catch (e: Exception) {
            // This also covers the case where the adapter was never created, because adapter!!
            // then throws and the "load more" row is hidden here.
            requireView().findViewById<LinearLayoutCompat>(
                R.id.load_more_progress
            ).visibility = View.GONE
            e.printStackTrace()
        }
    }

    private fun showShimmer() {
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_layout)
            .visibility = View.VISIBLE
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_layout)
            .startShimmer()
    }

    private fun hideShimmer() {
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_layout)
            .visibility = View.GONE
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_layout)
            .stopShimmer()
    }
}

/*
 * Shows the expired reservations from a ReservationResponse that is handed in through the
 * constructor. When the view is created, refreshEmptyState decides whether to show the list or the
 * empty-state image. For a non-empty list, setupRecyclerView builds the shared reservation adapter
 * in its expired mode, passing it the same response and view model. No data is fetched here; the
 * fragment only displays what it was given.
 */
package com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReservation.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.shopwhitetree.R
import com.qualaro.robin.kotlin.livevideo.model.response.reservation.ReservationResponse
import com.qualaro.robin.kotlin.livevideo.viewmodel.ReservationViewModel
import com.qualaro.robin.kotlin.blynk.reservation.adapter.BlynkReservationTabAdapter as ReservationAdapter

/**
 * The response and view model are kept as given and passed on unchanged to the adapter.
 */
class BlynkReservationExpiredTabFragment(
    private var blynkReservationResponse : ReservationResponse,
    private var reservationViewModel     : ReservationViewModel
) : Fragment(), LifecycleObserver {

    /** The system recreates the tab with this one; the reservation screen drops it and builds new tabs. */
    constructor() : this(ReservationResponse(), ReservationViewModel())

    private var adapter: ReservationAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(
        R.layout.fragment_reservation_expired_tab, container, false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is set up only when the view is created, so the response passed in when the
        // fragment is built is the one shown.
        refreshEmptyState()
    }

    /**
     * Shows the RecyclerView, hides the empty image.
     * Creates the adapter with type 2 for the expired tab.
     *
     * Called unless the expired list is known to be empty.
     */
    private fun setupRecyclerView() {
        try {
            requireView().findViewById<AppCompatImageView>(R.id.img_empty_expired)
                .visibility = View.GONE

            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_expired)
            recyclerView.visibility = View.VISIBLE
            recyclerView.layoutManager = LinearLayoutManager(requireContext())

            // The argument 2 selects the adapter's expired-reservation mode.
            adapter = ReservationAdapter(requireActivity(), requireContext(), 2, blynkReservationResponse, reservationViewModel)
            recyclerView.adapter = adapter

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called in onViewCreated.
     * If expired list is empty → show empty image, hide RecyclerView.
     * Otherwise → call setupRecyclerView().
     */
    fun refreshEmptyState() {
        try {
            // If data or expired is null, the comparison is false, so isEmpty is false and the
            // list view is set up rather than the empty image.
            val isEmpty = blynkReservationResponse.data?.expired?.size == 0

            if (!isEmpty) {
                setupRecyclerView()
            } else {
                // An expired list of size zero hides the list and shows the empty-state image
                // instead.
                requireView().findViewById<RecyclerView>(R.id.recycler_expired)
                    .visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.img_empty_expired)
                    .visibility = View.VISIBLE
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

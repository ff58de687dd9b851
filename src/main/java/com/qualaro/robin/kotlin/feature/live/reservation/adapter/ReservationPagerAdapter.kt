/*
 * Feeds a ViewPager2 one fragment per tab title, and each fragment gets the same reservation
 * response and view model. The waitlisted tab is defined here and reuses the expired tab's layout,
 * showing either an empty image or a list depending on whether the response has waitlisted items.
 */
package com.qualaro.robin.kotlin.feature.live.reservation.adapter

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReservation.fragment.BlynkReservationExpiredTabFragment
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReservation.fragment.BlynkReservationReservedTabFragment
import com.qualaro.robin.kotlin.blynk.reservation.adapter.BlynkReservationTabAdapter
import com.qualaro.robin.kotlin.livevideo.model.response.reservation.ReservationResponse
import com.qualaro.robin.kotlin.livevideo.viewmodel.ReservationViewModel
import com.shopwhitetree.R

/** The Reserved, Waitlisted and Expired tabs of the reservation screen. */
class ReservationPagerAdapter(
    fragment: Fragment,
    private val tabTitles: Array<String>,
    viewPager: ViewPager2,
    private val response: ReservationResponse,
    private val viewModel: ReservationViewModel
) : FragmentStateAdapter(fragment) {
    /**
     * The page count follows tabTitles, so a fourth title would produce another expired-tab page,
     * because position 3 also falls to the else branch.
     */
    override fun getItemCount() = tabTitles.size

    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> BlynkReservationReservedTabFragment(response, viewModel)
        1 -> WaitlistedTabFragment(response, viewModel)
        else -> BlynkReservationExpiredTabFragment(response, viewModel)
    }
}

/**
 * The no-argument constructor gives an empty response whose data is null, so a tab recreated that
 * way shows the empty image.
 */
class WaitlistedTabFragment(
    private val response: ReservationResponse,
    private val viewModel: ReservationViewModel
) : Fragment(R.layout.fragment_reservation_expired_tab) {
    /** The system recreates the tab with this one; the reservation screen drops it and builds new tabs. */
    constructor() : this(ReservationResponse(), ReservationViewModel())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // isNullOrEmpty treats missing data, a null list and an empty list alike, and any of them
        // shows the empty image.
        val isEmpty = response.data?.waitlisted.isNullOrEmpty()
        view.findViewById<View>(R.id.img_empty_expired).visibility = if (isEmpty) View.VISIBLE else View.GONE
        view.findViewById<RecyclerView>(R.id.recycler_expired).apply {
            visibility = if (isEmpty) View.GONE else View.VISIBLE
            layoutManager = LinearLayoutManager(context)
            // The layout manager is set in both cases, but the adapter is set only when there are
            // items.
            if (!isEmpty) adapter = BlynkReservationTabAdapter(requireActivity(), context, 1, response, viewModel)
        }
    }
}

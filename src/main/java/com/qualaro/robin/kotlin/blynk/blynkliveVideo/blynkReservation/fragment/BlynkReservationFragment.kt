/*
 * Shows the user's reservations in three tabs (reserved, waitlisted, expired) over a ViewPager2,
 * with a shimmer placeholder while data loads. onViewCreated styles the status bar and calls
 * initView, which shows the shimmer and starts loadReservations. That waits two seconds, asks
 * ReservationRepository to fetch into the view model, then observes the view model's reservation
 * LiveData. Each delivered result goes to handleReservationResponse, which writes counts into
 * tabTitles and rebuilds the pager adapter and tab mediator. After the first success, dataLoaded
 * makes every later onResume hide the content and load again.
 */
package com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReservation.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.shopwhitetree.R
import com.qualaro.robin.kotlin.feature.live.reservation.adapter.ReservationPagerAdapter
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReservation.repository.ReservationRepository
import com.qualaro.robin.kotlin.data.factory.ReservationViewModelFactory
import com.qualaro.robin.kotlin.livevideo.model.response.reservation.ReservationResponse
import com.qualaro.robin.kotlin.labels.BlynkLabelKeys
import com.qualaro.robin.kotlin.livevideo.viewmodel.ReservationViewModel
import com.qualaro.robin.kotlin.utils.DialogHelper
import com.qualaro.utils.TranslationUtils
import app.config.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BlynkReservationFragment : Fragment(), LifecycleObserver {

    /**
     * Stays false until a response with status "success" arrives, so the first onResume does not
     * start a second load while initView's load is still pending.
     */
    private var dataLoaded = false
    /**
     * Rewritten in place by updateTabTitles. The same array instance goes to the pager adapter and
     * is indexed by the mediator callback, so it must keep three entries, one per tab position.
     */
    private var tabTitles = arrayOf("Reserved", "Waitlisted", "Expired")
    /** The mediator of the current pager, detached when a new response rebuilds it. */
    private var tabMediator: TabLayoutMediator? = null
    /**
     * Created on first use inside loadReservations' coroutine and scoped to this fragment;
     * requireContext means the fragment must be attached by then.
     */
    private val viewModel: ReservationViewModel by lazy {
        requireContext().let {
            val factory = ReservationViewModelFactory(it)
            ViewModelProvider(this, factory).get(
                ReservationViewModel::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
        // Tabs the system restored hold no data: they are dropped, and the next load builds new ones.
        if (savedInstanceState != null) childFragmentManager.beginTransaction()
            .apply { childFragmentManager.fragments.forEach { remove(it) } }.commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reservation, container, false)
    }

    override fun onResume() {
        super.onResume()
        if (dataLoaded) {
            // Hides the content container so only the shimmer shows; showLoading(false) makes it
            // visible again once a successful response arrives.
            requireView().findViewById<RelativeLayout>(R.id.rlReservation).visibility = View.GONE
            showLoading(true)
            loadReservations()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clears the translucent flag and lets the window draw a white status bar. Assigning
        // systemUiVisibility replaces all other UI flags with the light-status-bar flag, which
        // gives dark icons on the white bar.
        requireActivity().window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            statusBarColor = Color.WHITE
        }
        initView()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * requireView is valid here because this runs from onViewCreated. If Color.parseColor rejects
     * AppConfig.ACCENT_COLOR, the exception is caught and printed, but the load has already been
     * launched.
     */
    private fun initView() {
        try {
           showLoading(true)
            loadReservations()
            requireView().findViewById<TabLayout>(R.id.tabReservation).setSelectedTabIndicatorColor(Color.parseColor(AppConfig.ACCENT_COLOR));
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * Runs on the main dispatcher, so the observer registration and UI updates stay on the main
     * thread. An exception from delay ends the coroutine before any fetch.
     */
    private fun loadReservations() {
        CoroutineScope(Dispatchers.Main).launch {

            try {
                delay(2000) // Wait 2 seconds

            } catch (ex: Exception) {
                ex.printStackTrace()
                return@launch
            }

            try {
                ReservationRepository.fetchReservations(viewModel)
                // Observed with the view as the owner, by one observer only, as every resume loads
                // again. A result that arrives while the reserved tab reports
                // isProcessingCheckout() is dropped and does not rebuild the pager.
                viewModel.reservationData().removeObservers(viewLifecycleOwner)
                // Because the owner is the view lifecycle, results are delivered only while the
                // view is at least started, and the observer goes away when the view is destroyed.
                viewModel.reservationData().observe(viewLifecycleOwner) { result ->

                    if(!BlynkReservationReservedTabFragment.isProcessingCheckout()) {
                        handleReservationResponse(result)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun handleReservationResponse(response:ReservationResponse) {
        try {
            // The second argument is ignoreCase = false, so only the exact lowercase "success"
            // counts. Any other status opens the error dialog.
            when(response.status.equals("success",false)){
                true -> {

                    showLoading(false)
                    // Titles must be updated before the adapter and mediator are built, so both
                    // see the new counts.
                    updateTabTitles(response)
                    dataLoaded = true
                    val tab_viewpager = requireView().findViewById<ViewPager2>(R.id.vpReservation)
                    // A new adapter built on each response replaces the old one, so every page is
                    // rebuilt from the latest response.
                    tab_viewpager.setAdapter(ReservationPagerAdapter(this, tabTitles,tab_viewpager,response,viewModel))
                      val tabLayout = requireView().findViewById<TabLayout>(R.id.tabReservation)
                      // The old mediator is detached and old listeners are cleared first. Without
                      // this, each reload would stack another listener and mediator on the same
                      // TabLayout.
                      tabMediator?.detach()
                      tabLayout.clearOnTabSelectedListeners()
                      // Called once per position when attach runs. Each tab gets a single-line,
                      // end-ellipsized CustomTextView. Only position 0 starts black; the other
                      // tabs keep the view's default color until a selection change recolors them.
                      tabMediator = TabLayoutMediator(tabLayout, tab_viewpager) { tab, position ->

                        tab.customView = CustomTextView(requireContext()).apply {
                        text = tabTitles[position]
                        ellipsize = TextUtils.TruncateAt.END
                        maxLines = 1

                         if(position ==0)

                             setTextColor(Color.BLACK)
                    }
                }.also { it.attach() }

                    // Keeps the colors in sync with the selection: the selected tab turns black
                    // and the tab losing selection turns R.color.grey.
                    tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                        override fun onTabSelected(tab: TabLayout.Tab?) {
                                (tab!!.customView as? CustomTextView)?.setTextColor(Color.BLACK)

                        }

                        override fun onTabUnselected(tab: TabLayout.Tab?) {
                            (tab!!.customView as? CustomTextView)?.setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.grey)
                            )
                        }

                        override fun onTabReselected(tab: TabLayout.Tab?) {}
                    })




                }else -> {
                    // The dialog's button finishes the host activity, so a failed status closes
                    // the whole screen, not just this fragment.
                    DialogHelper.showMessageDialog(requireActivity(),"Message",resources.getString(R.string.blynk_label_something_went_wrong_try_again),resources.getString(R.string.blynk_label_ok_button_title),false){
                        requireActivity().finish()
                    }
                }
            }
        }    catch (ex:Exception){
            ex.printStackTrace()
        }
    }
    /**
     * Each label comes from TranslationUtils, falling back to the string resource, followed by two
     * spaces and the list size. For example, three reserved entries give "Reserved  (3)". A null
     * list prints as "(null)". A null data field throws here; handleReservationResponse catches it
     * after showLoading(false) has already run, so the pager is not rebuilt.
     */
    private fun updateTabTitles(response:ReservationResponse) {

       val reservedLabel: String = TranslationUtils.translate(
            BlynkLabelKeys.reservedKey(),
            resources.getString(R.string.blynk_label_reservation_reserved)
        )
       val  waitlistedLabel: String = TranslationUtils.translate(
            BlynkLabelKeys.waitlistedKey(),
            resources.getString(R.string.blynk_label_reservation_waitlisted)
        )
        val   expiredLabel: String = TranslationUtils.translate(
            BlynkLabelKeys.expiredKey(),
            resources.getString(R.string.blynk_label_reservation_expired)
        )
        tabTitles[0] = "$reservedLabel  (${response.data!!.reserved?.size})"
        tabTitles[1] = "$waitlistedLabel  (${response.data.waitlisted?.size})"
        tabTitles[2] = "$expiredLabel  (${response.data.expired?.size})"
    }
    /**
     * Exceptions, such as requireView failing when no view exists, are caught and printed, so a
     * call made after the view is gone does nothing visible.
     */
    private fun showLoading(isLoading: Boolean) {
        try {
            if (isLoading) {

                (requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerReservation)).apply {
                    visibility = View.VISIBLE
                    startShimmer()
                }
            } else {
                (requireView().findViewById<RelativeLayout>(R.id.rlReservation)).visibility = View.VISIBLE

                (requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerReservation)).apply {
                    stopShimmer()
                    visibility = View.GONE
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}

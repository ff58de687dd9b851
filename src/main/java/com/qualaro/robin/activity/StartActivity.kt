/*
 * Picks the first screen from the launch intent and places it as a fragment over the window's
 * content view. For a campaign launch it instead loads the current live video through
 * LiveVideoViewModel and shows that video's products in a bottom sheet.
 */
package com.qualaro.robin.activity

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReplayLiveVideo.fragment.BlynkReplayCollectionFragment
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReplayLiveVideo.fragment.BlynkReplayProductBottomSheetFragment
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReservation.fragment.BlynkReservationFragment
import com.qualaro.robin.kotlin.data.factory.LiveVideoViewModelFactory
import com.qualaro.robin.kotlin.livevideo.viewmodel.LiveVideoViewModel

/**
 * The launcher: the reservation screen; with a "replayCategory" extra the replay collection; with
 * a "campaign" extra the current live video's products in the replay product sheet.
 */
class StartActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the earlier fragment itself, so adding
        // another one here would stack a duplicate.
        if (savedInstanceState != null) return
        // The campaign extra is checked first, so an intent that carries both extras opens the
        // product sheet, not the replay collection.
        if (intent.hasExtra("campaign")) return showLiveVideoProducts()
        val screen = if (intent.hasExtra("replayCategory")) BlynkReplayCollectionFragment() else BlynkReservationFragment()
        supportFragmentManager.beginTransaction().replace(android.R.id.content, screen).commit()
    }

    private fun showLiveVideoProducts() {
        // The factory builds LiveVideoViewModel with its repository; the provider keeps one
        // instance for this activity across configuration changes.
        val viewModel = ViewModelProvider(this, LiveVideoViewModelFactory(this))[LiveVideoViewModel::class.java]
        // The trailing lambda shows its argument's message in a long toast.
        viewModel.fetchAudienceLiveVideo({ response ->
            val data = response.data!!
            // The !! operators throw a NullPointerException when the response lacks data,
            // products, its live video or that video's campaign id.
            BlynkReplayProductBottomSheetFragment(
                data.products!!, 0, false, data.liveVideo!!.campaignId!!, true, viewModel
            ) { }.show(supportFragmentManager, null)
        }) { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
    }
}

package com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkAudienceView.fragment

import androidx.fragment.app.Fragment
import com.qualaro.robin.kotlin.livevideo.data.model.reservation.ReservationResponse2

/** The live audience screen; only the state other screens share with it lives in this code. */
class BlynkAudienceLiveVideoFragment : Fragment() {
    companion object {
        private var cartCount = 0
        private var liveId = ""
        private val reservedProducts = ReservationResponse2()

        fun setCartCount(count: Int) {
            cartCount = count
        }

        fun currentLiveId() = liveId

        fun selectedProducts() = reservedProducts
    }
}

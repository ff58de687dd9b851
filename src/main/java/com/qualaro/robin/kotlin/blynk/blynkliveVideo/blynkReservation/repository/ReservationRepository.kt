/*
 * Builds the reservation service's URLs and pushes each load or clear result into the given
 * ReservationViewModel, so the screen observes one stream for success, failure and clearing.
 */
package com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReservation.repository

import android.net.Uri
import app.config.AppConfig
import app.config.UserSession
import com.qualaro.robin.kotlin.livevideo.model.response.reservation.ReservationData
import com.qualaro.robin.kotlin.livevideo.model.response.reservation.ReservationResponse
import com.qualaro.robin.kotlin.livevideo.viewmodel.ReservationViewModel
import com.qualaro.robin.kotlin.network.ApiClient

/** The backend's reservation service. A failed load reaches the screen as a "failure" response. */
object ReservationRepository {
    fun fetchReservations(viewModel: ReservationViewModel) {
        // Both query values are URL-encoded, so a plus sign in an email becomes %2B and @ becomes
        // %40; a null current user makes the email read throw.
        val path = "blynk/reservations?app_id=" + Uri.encode(AppConfig.APP_ID) +
            "&email=" + Uri.encode(UserSession.getCurrentUser().email)
        // A failure becomes a ReservationResponse with status "failure" and the throwable's
        // message, so the view model gets a response object in both cases.
        ApiClient.request("GET", ApiClient.url(path), null, ReservationResponse::class.java).execute({
            viewModel.setReservations(ReservationResponse(status = "failure", message = it.message))
        }) { viewModel.setReservations(it) }
    }

    /**
     * Reloads the same reservation list that fetchReservations loads.
     */
    fun refreshCart(viewModel: ReservationViewModel) = fetchReservations(viewModel)

    /**
     * Clears without a request: a success response with three empty lists and no note attribute
     * replaces what the view model held.
     */
    fun clearReservations(viewModel: ReservationViewModel) = viewModel.setReservations(
        ReservationResponse(status = "success", data = ReservationData(emptyList(), emptyList(), emptyList()))
    )

    fun cancelUrl() = ApiClient.url("blynk/reservations/cancel/")

    fun addToCartUrl() = ApiClient.url("blynk/reservations/add_to_cart")

    fun service() = ApiClient
}

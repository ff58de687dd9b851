/*
 * Holds the latest reservation answer as observable state and wraps three POST calls. Checkout
 * goes to a fixed path, while cancel and add-to-cart go to URLs the caller supplies. Each call
 * hands its result or error to the caller's lambdas on the main thread, as ApiClient delivers
 * them.
 */
package com.qualaro.robin.kotlin.livevideo.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.data.model.request.blynk.CheckoutRequest
import com.qualaro.robin.kotlin.data.model.response.blynk.CheckoutResponse
import com.qualaro.robin.kotlin.livevideo.model.request.reservation.ReservationRequest
import com.qualaro.robin.kotlin.livevideo.model.response.reservation.ReservationResponse
import com.qualaro.robin.kotlin.network.ApiClient

/** The user's reservations and the reservation calls of the backend. */
class ReservationViewModel : ViewModel() {
    /**
     * Only setReservations writes this; observers get the read-only LiveData view.
     */
    private val reservations = MutableLiveData<ReservationResponse>()

    fun reservationData(): LiveData<ReservationResponse> = reservations

    fun setReservations(response: ReservationResponse) {
        // Assigning value directly must happen on the main thread, where LiveData asserts it.
        reservations.value = response
    }

    /**
     * Takes the client as a parameter and passes the parsed CheckoutResponse to onSuccess, where
     * the other calls pass nothing.
     */
    fun checkout(
        service: ApiClient,
        request: CheckoutRequest,
        onSuccess: (CheckoutResponse) -> Unit,
        onError: (Throwable) -> Unit
    ) = service.request("POST", service.url("blynk/reservations/checkout"), request, CheckoutResponse::class.java)
        .execute(onError, onSuccess)

    /**
     * The POST sends "{}" because the body is null, and the parsed ReservationResponse is dropped,
     * so onSuccess only signals completion.
     */
    fun cancelReservation(url: String, onSuccess: () -> Unit, onError: (Throwable) -> Unit) =
        ApiClient.request("POST", url, null, ReservationResponse::class.java).execute(onError) { onSuccess() }

    fun addToCart(url: String, request: ReservationRequest, onSuccess: () -> Unit, onError: (Throwable) -> Unit) =
        ApiClient.request("POST", url, request, ReservationResponse::class.java).execute(onError) { onSuccess() }
}

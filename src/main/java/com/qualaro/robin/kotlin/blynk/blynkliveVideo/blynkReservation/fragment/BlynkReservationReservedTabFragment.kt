/*
 * Shows the user's reservations as a list, or an empty-state image when there are none, and turns
 * them into a single checkout when the checkout button is tapped. A tap opens a blocking progress
 * dialog and builds an Order from the reservations. The order is then either submitted, or a
 * checkout whose id is kept in PreferenceStore is confirmed first. The server's checkout reply
 * decides which reservations stay, whether the stored checkout is kept or replaced, and whether an
 * auto coupon is tried before OrderNavigator opens the order. Failures close the dialog and show
 * an alert, and the shared processingCheckout flag reports that the flow is running.
 */
package com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReservation.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.shopwhitetree.R
import com.qualaro.robin.callback.ApiCallback
import com.qualaro.robin.kotlin.customWidget.CustomMaterialButton
import com.qualaro.robin.kotlin.data.model.request.blynk.CheckoutRequest
import com.qualaro.robin.kotlin.data.model.response.blynk.CheckoutResponse
import com.qualaro.robin.kotlin.livevideo.model.response.reservation.ReservationResponse
import com.qualaro.robin.kotlin.data.preference.PreferenceStore
import com.qualaro.robin.kotlin.livevideo.viewmodel.ReservationViewModel
import com.qualaro.robin.kotlin.blynk.reservation.adapter.BlynkReservationTabAdapter
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReservation.repository.ReservationRepository
import com.qualaro.robin.kotlin.labels.BlynkLabelKeys
import com.qualaro.robin.kotlin.labels.CommonLabelKeys
import com.qualaro.robin.kotlin.repository.CheckoutRepository
import com.qualaro.robin.kotlin.utils.DialogHelper
import com.qualaro.utils.ColorUtils
import com.qualaro.utils.OrderNavigator
import com.qualaro.utils.TranslationUtils
import com.qualaro.widget.other.FontTextView
import app.config.AppConfig
import app.config.CartItem
import app.config.CheckoutSession
import app.config.Order
import app.config.UserSession

/**
 * reservationResponse is read by every step, from rendering to building the order.
 * reservationViewModel goes to the adapter, runs the checkout call and is used to clear
 * reservations on a 204 reply.
 */
class BlynkReservationReservedTabFragment(
    private var reservationResponse: ReservationResponse,
    val reservationViewModel: ReservationViewModel
) : Fragment(), LifecycleObserver {

    /** The system recreates the tab with this one; the reservation screen drops it and builds new tabs. */
    constructor() : this(ReservationResponse(), ReservationViewModel())

    /**
     * Kept so onDestroy can stop the adapter's countdown. It stays null until the list is shown.
     */
    private var reservedAdapter: BlynkReservationTabAdapter? = null
    /**
     * Reset to 0 before each order and not changed anywhere else in this class, so every built
     * order carries a total of 0.
     */
    private var totalPrice = 0.0f
    /**
     * One dialog shared by the whole checkout chain. showProgressDialog will not open a second one
     * while this one is showing.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * Rebuilt on every checkout tap and given to the Order as its reserved lines.
     */
    private var orderedItems: ArrayList<CartItem> = ArrayList()
    /**
     * HTTP 204 No Content, which the failure branch of the checkout reply treats as the
     * reservations being gone.
     */
    private val noContentStatusCode = 204

    companion object {
        /**
         * Lives in the companion, so it is shared by all instances and read through
         * isProcessingCheckout. It is set when the progress dialog is requested and cleared only
         * when a showing dialog is dismissed.
         */
        private var processingCheckout = false
        fun isProcessingCheckout(): Boolean {
            return processingCheckout
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reservation_reserved_tab, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both calls do nothing if the list was never built, because reservedAdapter is still
        // null.
        reservedAdapter?.countDownJob?.cancel()
        reservedAdapter?.timerEnabled = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateReservedView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    private fun updateReservedView() {
        try {
            // A null data or reserved list makes size null, which is not equal to 0. That case
            // falls through to the list branch.
            if (reservationResponse.data?.reserved?.size == 0) {
                requireView().findViewById<RelativeLayout>(R.id.reservedListLayout).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.emptyReservationImage).visibility = View.VISIBLE
            } else {
                // Runs from onViewCreated, so the requireView calls here and in
                // setupCheckoutButton have a view to work on.
                showReservedList()
                setupCheckoutButton()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun showReservedList() {
        try {
            requireView().findViewById<AppCompatImageView>(R.id.emptyReservationImage).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.reservedListLayout).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.reservedRecyclerView)
                .also {
                    it.layoutManager = LinearLayoutManager(requireContext())
                    // Gets the full response and view model. It exposes the countDownJob and
                    // timerEnabled that onDestroy resets.
                    val adapter = BlynkReservationTabAdapter(
                        requireActivity(),
                        requireContext(),
                        0,
                        reservationResponse,
                        reservationViewModel
                    )
                    reservedAdapter = adapter
                    it.adapter = adapter
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun setupCheckoutButton() {
        try {
            // A light accent gets black text and a dark accent gets white text. If ACCENT_COLOR
            // can't be parsed, parseColor throws and the catch skips the remaining steps, so the
            // button gets no click listener.
            if (ColorUtils.isLightColor(Color.parseColor(AppConfig.ACCENT_COLOR))) {
                requireView().findViewById<CustomMaterialButton>(R.id.checkoutButton).setTextColor(Color.BLACK)
            } else {
                requireView().findViewById<CustomMaterialButton>(R.id.checkoutButton).setTextColor(Color.WHITE)
            }
            requireView().findViewById<CustomMaterialButton>(R.id.checkoutButton).backgroundTintList =
                ColorStateList.valueOf(Color.parseColor(AppConfig.ACCENT_COLOR))
            requireView().findViewById<CustomMaterialButton>(R.id.checkoutButton).text =
                TranslationUtils.translate(
                    BlynkLabelKeys.reservationProceedCheckout(),
                    resources.getString(R.string.blynk_btn_reservation_proceed_checkout)
                )
            requireView().findViewById<CustomMaterialButton>(R.id.checkoutButton).setOnClickListener {
                // The dialog opens first, so the flag is set and the screen is blocked before any
                // request starts.
                showProgressDialog()
                buildReservedOrder()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun buildReservedOrder() {
        try {
            // Each reservation becomes a cart line of quantity 1. Its reservation id and campaign
            // travel with it. Every tap starts a new list, so a retry does not repeat the lines.
            orderedItems = ArrayList()
            // A missing product detail, price or variant id throws on !!. The catch turns that
            // into the generic error alert.
            for (i in 0 until reservationResponse.data!!.reserved!!.size) {
                val data = reservationResponse.data!!.reserved!![i].productDetail!!
                val cartItem = CartItem()
                cartItem.productID = data.productId
                cartItem.name = data.productTitle
                cartItem.imageUrl = data.image
                cartItem.sellingPrice = data.sellingPrice!!.toFloat()
                cartItem.retailPrice = data.retailPrice!!.toFloat()
                cartItem.optionName = data.variantTitle
                cartItem.prevOptionTitle = data.variantTitle
                cartItem.optionTitle = data.variantTitle
                cartItem.optionString = data.variantId!!.trim()
                cartItem.campaignId = data.campaignId
                cartItem.sku = data.sku
                cartItem.quantity = 1
                cartItem.availableQuantity = data.quantity.toInt()
                cartItem.reservedId = reservationResponse.data!!.reserved!![i].reservationId
                cartItem.setIsReservedProduct(true)
                // The campaign id is stored both as a field and as a custom attribute under
                // campaign_id.
                cartItem.customAttributes.put("campaign_id", data.campaignId)
                orderedItems.add(cartItem)
            }
            totalPrice = 0f
            val order = Order()
            order.reservedOrderedItems = orderedItems
            // The reservation's note key and value go into the order's note attributes. A null
            // orderNoteAtrr skips the note, but a missing noteAttr, key or value throws.
            val noteArr = order.orderNoteAtrr
            noteArr?.put(
                reservationResponse.data!!.noteAttr!!.key!!,
                reservationResponse.data!!.noteAttr!!.value!!
            )
            order.totalPrice = totalPrice
            order.generateBlynkRandomOrderID()
            // The default address becomes the shipping address only when both the user and the
            // address exist. Otherwise it is left unset.
            if (UserSession.getCurrentUser() != null) {
                if (UserSession.getCurrentUser().defaultAddress != null) {
                    order.shippingAddress = UserSession.getCurrentUser()
                        .defaultAddress
                }
            }
            // Stored before any request so the session holds this order during checkout.
            // completeCheckout stores the final version again.
            CheckoutSession.setBlynkCurrentOrder(order)
            // Check if an in-progress checkout exists before submitting.
            checkExistingCheckout(order)
        } catch (e: Exception) {
            e.printStackTrace()
            showCheckoutError(null)
        }
    }

    private fun checkExistingCheckout(order: Order) {
        // An empty stored id means no checkout is in progress, so the order is submitted.
        // Otherwise that checkout is confirmed with prepareCheckout false, so the confirmed order
        // goes on to requestCheckout.
        val existingId = PreferenceStore.getString("BLYNK_CHECKOUT_ID", "").toString()
        if (existingId.isEmpty()) {
            submitOrder(order)
        } else {
            confirmCheckout(order, existingId, false)
        }
    }

    private fun submitOrder(order: Order) {
        // On success, requestCheckout receives the locally built order, not the one returned by
        // the call.
        CheckoutRepository.submitOrder(order, object : ApiCallback<Order> {
            override fun onFailure(errorMessage: String?) {
                showCheckoutError(errorMessage.toString())
            }

            override fun onSuccess(submittedOrder: Order?) {
                requestCheckout(order)
            }
        })
    }

    private fun confirmCheckout(order: Order, checkoutId: String, prepareCheckout: Boolean) {
        // The flag picks the next step. It is true after the server has checked the items, which
        // leads to prepareCheckout, and false when resuming a stored checkout, which leads to
        // requestCheckout.
        CheckoutRepository.confirmCheckout(order, checkoutId, object : ApiCallback<Order> {
            override fun onSuccess(confirmedOrder: Order?) {
                if (prepareCheckout) {
                    prepareCheckout(confirmedOrder!!)
                } else {
                    requestCheckout(confirmedOrder!!)
                }
            }

            override fun onFailure(errorMessage: String?) {
                // The dialog is closed before branching, so the resubmission below runs with no
                // dialog showing. A message containing "Checkout is already completed" clears the
                // stored id, and the order is submitted as a new one.
                dismissProgressDialog()
                if (errorMessage!!.contains("Checkout is already completed")) {
                    PreferenceStore.putString("BLYNK_CHECKOUT_ID", "")
                    submitOrder(order)
                } else {
                    showCheckoutError(errorMessage)
                }
            }
        })
    }
    private fun prepareCheckout(order: Order) {
        // Appends the current locale to the stored URL. For example, a stored value ending in
        // ?key=k with locale en ends in ?key=k&locale=en.
        order.shopifyWebCheckoutURL =
            "${PreferenceStore.getString("BLYNK_CHECKOUT_URL", "")}&locale=${TranslationUtils.currentLocale()}"

        // The coupon is tried only when auto apply is on, the addon config has auto_coupon and its
        // coupon_code is non-empty. Every other case, including a JSON read error, goes straight
        // to completeCheckout.
        if (CheckoutSession.autoApplyCouponEnabled) {
            if (CheckoutSession.addonConfigJson.has("auto_coupon")) {
                try {
                    val couponCode = CheckoutSession.addonConfigJson
                        .getJSONObject("auto_coupon")
                        .getString("coupon_code")

                    // Apply the coupon only when one is configured
                    if (couponCode.isNotEmpty()) {
                        applyCoupon(order, couponCode)
                    } else {
                        completeCheckout(order)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    completeCheckout(order)
                }
            } else {
                completeCheckout(order)
            }
        } else {
            completeCheckout(order)
        }
    }
    private fun applyCoupon(order: Order, couponCode: String) {
        // The coupon result never stops checkout. Both callbacks continue with the order passed
        // in, not the one from the callback.
        CheckoutRepository.applyCoupon(couponCode, order, object : ApiCallback<Order> {
            override fun onSuccess(couponOrder: Order?) {
                completeCheckout(order)
            }

            override fun onFailure(errorMessage: String?) {
                completeCheckout(order)
            }
        })
    }
    private fun completeCheckout(order: Order) {
        // The final step: it stores the order, closes the dialog and hands the order to
        // OrderNavigator with the two flags as given.
        CheckoutSession.setBlynkCurrentOrder(order)
        dismissProgressDialog()
        OrderNavigator.openOrder(order, requireContext(), false, true)
    }
    /** Closes the progress dialog and tells the user why checkout stopped. */
    private fun showCheckoutError(message: String?) {
        dismissProgressDialog()
        // A null message falls back to the localized generic retry text.
        DialogHelper.showAlert(
            requireActivity(),
            message ?: requireContext().getString(R.string.blynk_label_something_went_wrong_try_again),
            TranslationUtils.translate(CommonLabelKeys.okButtonTitle(), requireContext().getString(R.string.ok_button_title)),
            { dialogInterface, _ -> dialogInterface.dismiss() }
        )
    }

    private fun dismissProgressDialog() {
        try {
            // The flag is cleared only when a dialog was showing, so a dismiss with no dialog
            // leaves processingCheckout unchanged.
            if (progressDialog != null && progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
                processingCheckout = false
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    private fun showProgressDialog() {
        try {
            // Set even when a dialog is already showing; in that case nothing else happens.
            processingCheckout = true
            if (progressDialog != null && progressDialog?.isShowing == true) {
                return
            } else {
                val popupView = LayoutInflater.from(requireActivity()).inflate(
                    R.layout.template_progress_popup,
                    null
                )
                popupView.findViewById<FontTextView>(R.id.loading_textview).text =
                    "Processing to Checkout"
                val adb = AlertDialog.Builder(requireContext(), R.style.MyDialogTheme)
                adb.setView(popupView)
                // The dialog can't be closed by back or by an outside tap. Within this class only
                // dismissProgressDialog closes it.
                adb.setCancelable(false)
                progressDialog = adb.create()
                progressDialog?.show()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    private fun requestCheckout(order: Order) {
        try {
            var checkoutId = ""
            var checkoutUrl: String = order.blynkShopifyCheckoutURL!!
            if (checkoutUrl.isNotEmpty()) {
                // Keeps the token between checkouts/ and ?key=, so …/checkouts/abc?key=k gives
                // abc. A non-empty URL without checkouts/ makes parts[1] throw, which ends in the
                // generic error.
                val parts = checkoutUrl.split("checkouts/".toRegex())
                val secondPart = parts[1]
                val secondParts = secondPart.split("\\?key=".toRegex())
                checkoutUrl = secondParts[0]
            }
            // Joins the non-empty reservation ids with commas, then cuts the trailing comma. For
            // example, r1, an empty id and r2 give r1,r2. A null reservedId throws.
            for (i in 0 until order.reservedOrderedItems!!.size) {
                if (order.reservedOrderedItems!![i]!!.reservedId!!.isNotEmpty()) {
                    checkoutId += order.reservedOrderedItems!![i]!!.reservedId!! + ","
                }
            }
            if (checkoutId.isNotEmpty()) {
                checkoutId = checkoutId.substring(0, checkoutId.length - 1)
            }
            // Carries the joined ids, the user's email, the app id, the checkout token and the
            // order's Blynk checkout id.
            val checkoutRequest = CheckoutRequest(
                checkoutId,
                UserSession.getCurrentUser().email,
                AppConfig.APP_ID,
                checkoutUrl,
                order.blynkCheckoutID
            )
            reservationViewModel.checkout(ReservationRepository.service(), checkoutRequest, {
                if (it.status == "success") {
                        val data = it.data
                        if (data != null) {
                            // isSameCheckout true keeps the current checkout, while false tells
                            // processCheckoutItems to replace it with the one in the reply. A
                            // success with null data leads to no further step.
                            if (data.isSameCheckout!!) {
                                processCheckoutItems(order, it, false)
                            } else {
                                processCheckoutItems(order, it, true)
                            }
                        }
                    } else if (it.status == "failure") {
                        when (it.statusCode) {
                            // 204 means the reservations no longer exist, so the local
                            // reservations are cleared after the message is shown (clearing
                            // rebuilds the tabs, which detaches this fragment).
                            noContentStatusCode -> {
                                dismissProgressDialog()
                                DialogHelper.showAlert(
                                    requireActivity(),
                                    it.message,
                                    TranslationUtils.translate(
                                        CommonLabelKeys.okButtonTitle(),
                                        requireContext().getString(R.string.ok_button_title)
                                    ),
                                    { dialogInterface, _ ->
                                        dialogInterface.dismiss()
                                    }
                                )
                                // Called right after the alert is shown, not from its button, so
                                // clearing does not wait for the user.
                                ReservationRepository.clearReservations(reservationViewModel)
                            }
                            else -> showCheckoutError(it.message)
                        }
                    }
                },
                { showCheckoutError(it.message) }
            )
        } catch (e: Exception) {
            e.printStackTrace()
            showCheckoutError(null)
        }
    }

    private fun processCheckoutItems(order: Order, response: CheckoutResponse, replaceCheckout: Boolean) {
        // Drops every line whose reservation id is missing from the server's checkoutReserveIds.
        // For example, lines r1, r2 and r3 checked against [r1, r3] remove r2.
        val itemsToRemove = arrayListOf<CartItem>()
        val reservedItems = order.reservedOrderedItems!!
        for (i in 0 until reservedItems.size) {
            val checkoutReserveIds = response.data!!.checkoutData!!.checkoutReserveIds!!
            if (!checkoutReserveIds.contains(reservedItems[i]!!.reservedId)) {
                itemsToRemove.add(reservedItems[i]!!)
            }
        }

        order.reservedOrderedItems.removeAll(itemsToRemove)

        // There are three outcomes. The same checkout with nothing removed goes straight to
        // prepareCheckout. A replaced checkout is confirmed with the reply's checkout id. The same
        // checkout with lines removed is confirmed with the stored id. Both confirmations pass
        // true, so they continue to prepareCheckout.
        if (!replaceCheckout && itemsToRemove.size == 0) {
            prepareCheckout(order)
        } else if (replaceCheckout) {
            val checkoutData = response.data!!.checkoutData
            // An empty checkout id in the reply ends in the generic error instead of a
            // confirmation.
            if (checkoutData != null && checkoutData.checkoutId!!.isNotEmpty()) {
                confirmCheckout(order, checkoutData.checkoutId, true)
            } else {
                showCheckoutError(null)
            }
        } else {
            confirmCheckout(order, PreferenceStore.getString("BLYNK_CHECKOUT_ID", "").toString(), true)
        }
    }
}

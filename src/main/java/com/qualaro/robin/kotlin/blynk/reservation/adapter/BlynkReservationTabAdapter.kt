/*
 * Shows one of three reservation lists (reserved, waitlisted or expired) from a single
 * ReservationResponse, picked by tabType, and lets the user act on each row. onBindViewHolder
 * picks a per-tab bind method that fills the image, prices, variant and end time. Reserved rows
 * also start a coroutine countdown that launches a fresh tick every second until the end time
 * passes or timerEnabled is false. Add and remove actions first show a non-cancelable loading
 * dialog held in progressDialog, then call the view model. Success and failure both end in
 * showErrorDialog, which dismisses that dialog before showing a message. A successful removal also
 * drops the product from the shared selected-products holder and refreshes the cart.
 */
package com.qualaro.robin.kotlin.blynk.reservation.adapter

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.shopwhitetree.R
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkAudienceView.fragment.BlynkAudienceLiveVideoFragment
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReservation.repository.ReservationRepository
import com.qualaro.robin.kotlin.customWidget.CustomMaterialButton
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.labels.BlynkLabelKeys
import com.qualaro.robin.kotlin.labels.CommonLabelKeys
import com.qualaro.robin.kotlin.livevideo.model.request.reservation.ReservationItemRequest
import com.qualaro.robin.kotlin.livevideo.model.request.reservation.ReservationRequest
import com.qualaro.robin.kotlin.livevideo.model.response.reservation.ReservationResponse
import com.qualaro.robin.kotlin.livevideo.model.response.reservation.ReservedItem
import com.qualaro.robin.kotlin.livevideo.model.response.reservation.WaitlistedItem
import com.qualaro.robin.kotlin.livevideo.viewmodel.ReservationViewModel
import com.qualaro.robin.kotlin.utils.DialogHelper.AddressMapper
import com.qualaro.utils.CurrencyFormatter
import com.qualaro.utils.TranslationUtils
import com.qualaro.widget.other.FontTextView
import app.config.AppConfig
import app.config.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BlynkReservationTabAdapter(
    private val mActivity: Activity,
    private val mContext: Context,
    private val tabType : Int,
    private val blynkReservationResponse: ReservationResponse,
    private val reservationViewModel : ReservationViewModel
) : RecyclerView.Adapter<BlynkReservationTabAdapter.ReservationViewHolder>() {
    /**
     * Filled only by addProductToCart, which re-reads the reserved list from the response on every
     * call, so it never goes stale relative to the response.
     */
    private var reservedItems: List<ReservedItem>?= null
    /**
     * Holds only the most recently created loading dialog; showErrorDialog dismisses whatever this
     * refers to when a message is shown.
     */
    private var progressDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Shared by the countdowns of all rows; each tick overwrites this and endTimeMillis, so they
     * hold the values of whichever row ticked last.
     */
    private var currentTimeMillis: Long = 0L
    private var endTimeMillis: Long = 0L
    /**
     * Reassigned on every tick of every row, so it refers only to the coroutine launched last
     * across the whole adapter; outside code can read it but not replace it.
     */
    var countDownJob : Job? = null
        private set
    /**
     * Checked at the start of each tick; setting it to false ends every row's countdown at its
     * next tick, because that tick returns before scheduling another.
     */
    var timerEnabled: Boolean = true
    /**
     * One layout serves all three tabs; the bind methods show or hide its parts per tab instead of
     * using separate view types.
     */
    class ReservationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val productImage: AppCompatImageView = itemView.findViewById(R.id.product_image)
        val productTitleView: CustomTextView = itemView.findViewById(R.id.product_title)
        val sellingPriceView: CustomTextView = itemView.findViewById(R.id.selling_price)
        val retailPriceView: CustomTextView = itemView.findViewById(R.id.retail_price)
        val variantTitleView: CustomTextView = itemView.findViewById(R.id.variant_title)
        val endTimeView: CustomTextView = itemView.findViewById(R.id.end_time)
        val checkBox: CheckBox = itemView.findViewById(R.id.check_box)
        val timerView: CustomTextView = itemView.findViewById(R.id.timer_text)
        val statusLayout: LinearLayoutCompat = itemView.findViewById(R.id.status_layout)
        val rowLayout: RelativeLayout = itemView.findViewById(R.id.row_layout)
        val removeButton: CustomMaterialButton = itemView.findViewById(R.id.remove_button)
        val addButton: CustomMaterialButton = itemView.findViewById(R.id.add_button)
        val divider: View = itemView.findViewById(R.id.divider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReservationViewHolder =
        ReservationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_reservation_tabs, parent, false))

    /**
     * Every tab goes through this method, and the add listener is set here for all of them, while
     * the removal listeners are set only by the waitlisted and reserved bind methods.
     */
    override fun onBindViewHolder(holder : ReservationViewHolder, position : Int) {
        // A non-recyclable holder is not handed to another position, so a countdown coroutine
        // holding this holder keeps writing into the row it was started for.
        holder.setIsRecyclable(false)
        holder.addButton.text = TranslationUtils.fetchTranslation(BlynkLabelKeys.addButton(), mContext.getString(R.string.blynk_btn_reservation_add))
        holder.removeButton.text = TranslationUtils.fetchTranslation(BlynkLabelKeys.removeButton(), mContext.getString(R.string.blynk_btn_reservation_remove))

        // addProductToCart always looks up the item in the reserved list by this position,
        // whichever tab is shown.
        holder.addButton.setOnClickListener {
            showLoadingDialog(mContext)
            addProductToCart(position)
        }
        // 0: reserved, 1: waitlisted, 2: expired
        when(tabType){
            0->{
                bindReservedItem(holder, position)
            }
            1->{
                bindWaitlistedItem(holder, position)
            }
            2->{
                bindExpiredItem(holder, position)
            }
        }
    }

    /**
     * Uses the same tabType mapping as onBindViewHolder; a null data or null list for the chosen
     * tab throws here, and any other tabType gives an empty list.
     */
    override fun getItemCount(): Int = when(tabType) {
        0 -> blynkReservationResponse.data!!.reserved!!.size
        1 -> blynkReservationResponse.data!!.waitlisted!!.size
        2 -> blynkReservationResponse.data!!.expired!!.size
        else -> 0
    }

    override fun getItemId(position : Int): Long {
        return super.getItemId(position)
    }

    override fun getItemViewType(position : Int): Int {
        return super.getItemViewType(position)
    }

    /**
     * Builds the cancel URL by appending the reservation id directly to cancelUrl(), with no
     * separator added. On success it removes the product id, variant id and variant title from the
     * shared selections by value, refreshes the cart, and shows the removal alert. That alert also
     * dismisses the loading dialog started by the confirm action. A null reservationId or a null
     * productDetail field throws inside the try and is only printed.
     */
    private fun cancelReservedItem(item: ReservedItem) {
        try {
            val id = item.reservationId!!
            val url = ReservationRepository.cancelUrl() + id
            reservationViewModel.cancelReservation(url, {
                val reservationProducts = BlynkAudienceLiveVideoFragment.selectedProducts()
                reservationProducts.productId.remove(item.productDetail!!.productId!!)
                reservationProducts.variantId.remove(item.productDetail.variantId!!)
                reservationProducts.variantTitle.remove(item.productDetail.variantTitle!!)
                ReservationRepository.refreshCart(reservationViewModel)
                showErrorDialog(
                    TranslationUtils.fetchTranslation(
                        BlynkLabelKeys.productRemovedAlert(),
                        mContext.getString(R.string.blynk_str_reservation_product_removed_alert)
                    )
                )
            }, { error->
                showErrorDialog(error.message!!)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same flow as cancelReservedItem. Here the id is not null-asserted, and Kotlin string
     * concatenation turns a null id into the text "null".
     */
    private fun cancelWaitlistedItem(item: WaitlistedItem) {
        try {
            val id = item.reservationId
            val url = ReservationRepository.cancelUrl() + id
            reservationViewModel.cancelReservation(url, {
                val reservationProducts = BlynkAudienceLiveVideoFragment.selectedProducts()
                reservationProducts.productId.remove(item.productDetail!!.productId!!)
                reservationProducts.variantId.remove(item.productDetail.variantId!!)
                reservationProducts.variantTitle.remove(item.productDetail.variantTitle!!)
                ReservationRepository.refreshCart(reservationViewModel)
                showErrorDialog(
                    TranslationUtils.fetchTranslation(
                        BlynkLabelKeys.productRemovedAlert(),
                        mContext.getString(R.string.blynk_str_reservation_product_removed_alert)
                    )
                )
            }, { error->
                showErrorDialog(error.message!!)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Used for success alerts as well as errors. Dismissing progressDialog first keeps the message
     * from sitting behind the loading popup. The cast makes any non-Activity mContext throw
     * ClassCastException, which is caught and printed, so no message appears.
     */
    private fun showErrorDialog(message: String) {
        try {
            if(progressDialog!= null) {
                progressDialog!!.dismiss()
            }
            AddressMapper.showMessageDialog(context = mContext as Activity, message, TranslationUtils.fetchTranslation(
                CommonLabelKeys.okButton(), mContext.getString(R.string.ok_button_title)), action = { })
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Builds a fresh dialog on each call from the progress template, with translated loading text.
     * setCancelable(false) means back-press cannot close it; it goes away only when
     * showErrorDialog dismisses it.
     */
    private fun showLoadingDialog(context: Context) {
        try {
            val loadingView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.template_progress_popup, null, false)
            val loadingText = loadingView.findViewById<FontTextView>(R.id.loading_textview)
            loadingText.text = TranslationUtils.fetchTranslation(CommonLabelKeys.loadingDetails(), context.getString(R.string.loading_details_text))

            val loadingDialogBox = androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
            loadingDialogBox.setView(loadingView)
            loadingDialogBox.setCancelable(false)
            progressDialog = loadingDialogBox.create()
            progressDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Leaves out the hour field when hours is zero: (0, 5, 7) prints "05m : 07s" and (1, 2, 3)
     * prints "01h : 02m : 03s". String.format uses the default locale.
     */
    class CountdownTime(private val hours:Int, private val minutes:Int, private val seconds:Int) {
        override fun toString(): String {
            return if(hours==0){
                String.format("%02dm : %02ds", minutes, seconds)
            } else
                String.format("%02dh : %02dm : %02ds", hours, minutes, seconds)
        }
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds, dropping any leftover
     * milliseconds. For example, 3,725,000 ms is 1 hour with 125,000 ms left, which gives 2
     * minutes and 5 seconds. Hours are not wrapped at 24, so 90,000,000 ms gives 25 hours.
     */
    private fun toCountDown(timeInMillis: Long): CountdownTime {
        val secondsInMilli: Long = 1000
        val minutesInMilli = secondsInMilli * 60
        val hoursInMilli = minutesInMilli * 60

        val hours = (timeInMillis / hoursInMilli)
        val belowAnHour = timeInMillis % hoursInMilli
        val minutes = (belowAnHour / minutesInMilli)
        val seconds = (belowAnHour % minutesInMilli) / secondsInMilli

        return CountdownTime(hours.toInt(), minutes.toInt(), seconds.toInt())
    }

    /**
     * Copies the reserved item's productDetail field by field into a request, together with the
     * app id, the signed-in user's email and a live id. A null productDetail makes every product
     * field null rather than failing. Any exception before the call is made shows a generic
     * message, which also dismisses the loading dialog.
     */
    private fun addProductToCart(position : Int) {
        try {
            reservedItems = blynkReservationResponse.data?.reserved
            // The item's own liveOrWalldropId is asserted non-null even when a current live id
            // will be used instead.
            val liveVideoId = reservedItems!![position].liveOrWalldropId!!
            val currentLiveId = BlynkAudienceLiveVideoFragment.currentLiveId()
            // A non-empty current live id from the fragment takes precedence over the one stored
            // on the reservation.
            val liveOrWalldropId = if(currentLiveId.isNotEmpty()){
                currentLiveId
            } else {
                liveVideoId
            }
            val product = reservedItems!![position].productDetail
            val itemRequest = ReservationItemRequest(
                productId = product?.productId,
                image = product?.image,
                productTitle = product?.productTitle,
                sku = product?.sku,
                sellingPrice = product?.sellingPrice,
                retailPrice = product?.retailPrice,
                quantity = product?.quantity,
                variantId = product?.variantId,
                variantTitle = product?.variantTitle,
                campaignId = product?.campaignId
            )
            val reservationRequest = ReservationRequest(
                product = itemRequest,
                appId = AppConfig.APP_ID,
                userEmail = UserSession.getCurrentUser().email,
                liveOrWalldropId = liveOrWalldropId,
            )
            reservationViewModel.addToCart(ReservationRepository.addToCartUrl(), reservationRequest, {
                // The scope is not tied to any lifecycle. The cart refresh and the "added" alert
                // run on the main thread two seconds after success, even if the screen has gone by
                // then.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(2000)
                    ReservationRepository.refreshCart(reservationViewModel)
                    showErrorDialog(
                        TranslationUtils.fetchTranslation(
                            BlynkLabelKeys.productAddedAlert(),
                            mContext.getString(R.string.blynk_str_reservation_product_added_alert)
                        )
                    )
                }
            }, { error->
                showErrorDialog(error.message.toString())
            })
        } catch (e: Exception) {
            e.printStackTrace()
            showErrorDialog(mContext.getString(R.string.blynk_label_something_went_wrong_try_again))
        }
    }

    /**
     * Each call does one tick in a new main-thread coroutine. It re-parses the row's end time,
     * compares it to now, writes the remaining time, waits one second, then calls itself. That
     * call launches the next coroutine and returns at once, so the stack does not grow. The chain
     * stops once the end time is reached, when timerEnabled is false, or when a parse or view
     * error is caught.
     */
    private fun initCountDownTimer(response: ReservationResponse, holder: ReservationViewHolder, position: Int) {
        val reserved = response.data?.reserved!!
        countDownJob = CoroutineScope(Dispatchers.Main).launch {
            if (!timerEnabled) return@launch
            endTimeMillis =
                AddressMapper.parseToMillis(reserved[position].reservationEndTime!!)
            currentTimeMillis = AddressMapper.nowMillis()
            try {
                // Once expired, the timer shows the expired label and the status layout is hidden.
                // No further tick is scheduled.
                if (currentTimeMillis >= endTimeMillis) {
                    holder.timerView.text = TranslationUtils.fetchTranslation(
                        BlynkLabelKeys.reservationExpired(),
                        mContext.getString(R.string.blynk_label_reservation_expired)
                    )
                    holder.statusLayout.visibility = GONE
                    return@launch
                }
                // For example, an end of 10:00:00 with now at 09:58:30 leaves 90,000 ms, shown as
                // "01m : 30s left".
                val remainingTime = endTimeMillis - currentTimeMillis
                holder.timerView.text = "${toCountDown(remainingTime)} left"
                delay(1000)
            } catch (e: Exception) {
                e.printStackTrace()
                return@launch
            }
            // Schedule the next tick of the countdown
            try {
                initCountDownTimer(response, holder, position)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Expired rows show no status, checkbox or timer. The divider is shown on every row except the
     * last. Any null field, bad price string or image failure is caught, and whatever follows it
     * in this row stays unbound.
     */
    private fun bindExpiredItem(holder: ReservationViewHolder, position: Int) {
        try {
            holder.statusLayout.visibility = GONE
            holder.checkBox.visibility = GONE
            holder.timerView.visibility = GONE
            holder.divider.visibility = VISIBLE

            val expired = blynkReservationResponse.data?.expired!!
            if(position==expired.size-1){
                holder.divider.visibility = GONE
            }
            val product = expired[position].productDetail
            AddressMapper.loadImage(holder.productImage, product?.image!!, mContext)
            holder.productTitleView.text = product.productTitle
            holder.sellingPriceView.text = CurrencyFormatter.format(product.sellingPrice?.toFloat())

            val retailPrice = product.retailPrice!!
            // The retail price appears struck through only when it is non-empty and above the
            // selling price. For example, selling "20" with retail "25" shows a struck "25";
            // selling "20" with retail "15", or an empty retail, hides it. A non-numeric price
            // throws NumberFormatException and is caught by the outer try.
            if (retailPrice.isNotEmpty() && retailPrice.toFloat() > product.sellingPrice!!.toFloat()) {
                holder.retailPriceView.paintFlags =
                    holder.retailPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                holder.retailPriceView.text = CurrencyFormatter.format(
                    retailPrice.toFloat()
                )
                holder.retailPriceView.visibility = VISIBLE
            } else {
                holder.retailPriceView.visibility = GONE
            }

            var variantTitle = product.variantTitle!!
            // Any title containing "Default Title" is treated as having no variant, so the variant
            // line is hidden.
            if (variantTitle.contains("Default Title")) {
                variantTitle = ""
            }
            if (variantTitle.isNotBlank()) {
                holder.variantTitleView.visibility = VISIBLE
                holder.variantTitleView.text = variantTitle
            } else {
                holder.variantTitleView.visibility = GONE
            }
            holder.endTimeView.text = AddressMapper.formatEndTime(expired[position].reservationEndTime!!)
        } catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * Waitlisted rows show the status layout but hide the row layout, timer and checkbox. The
     * divider is hidden on every row. Price and variant rules match the other tabs.
     */
    private fun bindWaitlistedItem(holder: ReservationViewHolder, position: Int) {
        try {
            holder.statusLayout.visibility = VISIBLE
            holder.rowLayout.visibility = GONE
            holder.timerView.visibility = GONE
            holder.checkBox.visibility = GONE
            holder.divider.visibility = GONE
            val waitlisted = blynkReservationResponse.data?.waitlisted!!

            if(position==waitlisted.size-1){
                holder.divider.visibility = GONE
            }

            val product = waitlisted[position].productDetail
            AddressMapper.loadImage(holder.productImage, product?.image!!, mContext)

            holder.productTitleView.text = product.productTitle
            holder.sellingPriceView.text = CurrencyFormatter.format(product.sellingPrice?.toFloat())

            val retailPrice = product.retailPrice!!
            if (retailPrice.isNotEmpty() && retailPrice.toFloat() > product.sellingPrice!!.toFloat()) {
                holder.retailPriceView.paintFlags =
                    holder.retailPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                holder.retailPriceView.text = CurrencyFormatter.format(
                    retailPrice.toFloat()
                )
                holder.retailPriceView.visibility = VISIBLE
            } else {
                holder.retailPriceView.visibility = GONE
            }

            var variantTitle = product.variantTitle!!
            if (variantTitle.contains("Default Title")) {
                variantTitle = ""
            }
            if (variantTitle.isNotBlank()) {
                holder.variantTitleView.visibility = VISIBLE
                holder.variantTitleView.text = variantTitle
            } else {
                holder.variantTitleView.visibility = GONE
            }

            // The listener captures the list and position from this bind. The confirm dialog's yes
            // action shows the loading dialog and cancels that waitlisted entry; no does nothing.
            holder.removeButton.setOnClickListener {
                AddressMapper.showConfirmDialog(
                    activity = mActivity,
                    message = TranslationUtils.fetchTranslation(
                        BlynkLabelKeys.removeProductAlert(),
                        mContext.getString(R.string.blynk_str_reservation_product_want_remove_alert)
                    ),
                    yesText = TranslationUtils.fetchTranslation(
                        CommonLabelKeys.yes(),
                        mContext.getString(R.string.alert_positive_yes)
                    ),
                    noText = TranslationUtils.fetchTranslation(
                        CommonLabelKeys.no(),
                        mContext.getString(R.string.alert_negtive_no)
                    ),
                    rightBtnAction = {
                        showLoadingDialog(mContext)
                        cancelWaitlistedItem(waitlisted[position])
                    },
                    leftBtnAction = { }
                )
            }
        } catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * Reserved rows show a timer tinted with the configured toolbar colors. A color string that
     * Color.parseColor cannot read throws IllegalArgumentException, which is caught, leaving the
     * rest of the row unbound.
     */
    private fun bindReservedItem(holder: ReservationViewHolder, position: Int) {
        try {
            holder.timerView.backgroundTintList = ColorStateList.valueOf(Color.parseColor(AppConfig.TOOLBAR_COLOR))
            holder.timerView.setTextColor(ColorStateList.valueOf(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR)))
            holder.timerView.visibility = VISIBLE
            holder.checkBox.visibility = GONE
            holder.divider.visibility = GONE
            val reserved = blynkReservationResponse.data?.reserved!!
            val product = reserved[position].productDetail
            AddressMapper.loadImage(holder.productImage, product?.image!!, mContext)

            holder.productTitleView.text = product.productTitle
            holder.sellingPriceView.text =
                CurrencyFormatter.format(product.sellingPrice?.toFloat())

            val retailPrice = product.retailPrice!!
            if (retailPrice.isNotEmpty() && retailPrice.toFloat() > product.sellingPrice!!.toFloat()) {
                holder.retailPriceView.paintFlags =
                    holder.retailPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                holder.retailPriceView.text = CurrencyFormatter.format(
                    retailPrice.toFloat()
                )
                holder.retailPriceView.visibility = VISIBLE
            } else {
                holder.retailPriceView.visibility = GONE
            }

            var variantTitle = product.variantTitle!!
            if (variantTitle.contains("Default Title")) {
                variantTitle = ""
            }
            if (variantTitle.isNotBlank()) {
                holder.variantTitleView.visibility = VISIBLE
                holder.variantTitleView.text = variantTitle
            } else {
                holder.variantTitleView.visibility = GONE
            }

            holder.endTimeView.text = AddressMapper.formatEndTime(reserved[position].reservationEndTime!!)

            // Every bind launches a new countdown chain for this row; a chain already running for
            // the same holder is not cancelled here.
            initCountDownTimer(blynkReservationResponse, holder, position)

            // Same confirm flow as the waitlisted tab, but the yes action cancels the reserved
            // entry captured at bind time through cancelReservedItem.
            holder.removeButton.setOnClickListener {
                AddressMapper.showConfirmDialog(
                    activity = mActivity,
                    message = TranslationUtils.fetchTranslation(
                        BlynkLabelKeys.removeProductAlert(),
                        mContext.getString(R.string.blynk_str_reservation_product_want_remove_alert)
                    ),
                    yesText = TranslationUtils.fetchTranslation(
                        CommonLabelKeys.yes(),
                        mContext.getString(R.string.alert_positive_yes)
                    ),
                    noText = TranslationUtils.fetchTranslation(
                        CommonLabelKeys.no(),
                        mContext.getString(R.string.alert_negtive_no)
                    ),
                    rightBtnAction = {
                        showLoadingDialog(mContext)
                        cancelReservedItem(reserved[position])
                    },
                    leftBtnAction = { }
                )
            }
        } catch (e : Exception){
            e.printStackTrace()
        }
    }
}

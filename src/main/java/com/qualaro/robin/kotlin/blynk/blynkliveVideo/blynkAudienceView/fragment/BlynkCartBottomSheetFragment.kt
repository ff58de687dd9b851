/*
 * Shows the viewer's cart for one campaign in a bottom sheet over a live or replayed video. After
 * the view is created, setupViews sets layout direction, accent colour and translated labels, then
 * loadCartItems reads the campaign's items from local storage and builds the list adapter.
 * onResume and every removal re-read the cart through refreshCartItems, which swaps the empty
 * panel and the list panel. The payment button resets the cart count, opens CartActivity tagged
 * with the video source, dismisses the sheet and reports the cart products. campaignId and
 * isLiveVideo survive recreation through the saved-state bundle.
 */
package com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkAudienceView.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.shopwhitetree.R
import com.qualaro.robin.activity.CartActivity
import com.qualaro.robin.storage.CartUtils
import com.qualaro.robin.storage.WishlistStore
import com.qualaro.robin.kotlin.video.ui.cart.adapter.BottomBarAttribute
import com.qualaro.robin.kotlin.video.analytics.VideoAnalytics
import com.qualaro.robin.kotlin.data.factory.LiveVideoViewModelFactory
import com.qualaro.robin.kotlin.data.factory.ViewModelFactory
import com.qualaro.robin.kotlin.livevideo.data.remote.model.TrackedProduct
import com.qualaro.robin.kotlin.labels.BlynkLabelKeys
import com.qualaro.robin.kotlin.livevideo.viewmodel.LiveVideoViewModel
import com.qualaro.robin.kotlin.livevideo.viewmodel.AnalyticsViewModel
import com.qualaro.robin.kotlin.app as errorReporter
import com.qualaro.utils.TranslationUtils
import app.config.CartItem
import kotlinx.android.synthetic.main.blynk_fragment_cart_bottom_sheet.*
import org.json.JSONObject
import java.util.Locale

/**
 * Fields are var so onCreate can overwrite them from saved state. The removal callback is not
 * saved, so a recreated sheet gets the no-op from the empty constructor.
 */
class BlynkCartBottomSheetFragment(
    private var campaignId:String,
    private var isLiveVideo:Boolean,
    private var onProductRemovedFromCart: (String) -> Unit
): BottomSheetDialogFragment(), LifecycleObserver {

    /** The system recreates the sheet with this one; onCreate restores the campaign and source. */
    constructor() : this("", false, { })

    /**
     * Lazy and scoped to this fragment, so the first access needs an attached context.
     * applyMakePaymentColor is the first to touch it.
     */
    private val cartViewModel: LiveVideoViewModel by lazy {
        val factory = LiveVideoViewModelFactory(requireContext())
        ViewModelProvider(this, factory).get(LiveVideoViewModel::class.java)
    }
    private val trackingViewModel: AnalyticsViewModel by lazy {
        val factory = ViewModelFactory(requireContext())
        ViewModelProvider(this, factory).get(AnalyticsViewModel::class.java)
    }
    private var dbHelper: WishlistStore? = null
    private var cartAdapter: BottomBarAttribute? = null
    private var cartItems: List<CartItem> = ArrayList()

    private fun onCartItemRemoved(cartItem: CartItem) {
        removeProductFromCart(cartItem)
    }

    /**
     * The order is store removal, then re-query and redraw, then analytics, then the callback, so
     * the host is notified only after the sheet shows the new cart. A failure at any step skips
     * the steps after it and is only logged.
     */
    private fun removeProductFromCart(cartItem: CartItem) {
        try {
            CartUtils.removeCartItem(cartItem)

            // Refresh the cart items after removal
            refreshCartItems()
            VideoAnalytics.trackProductRemoved(trackingViewModel, cartItem, campaignId)
            // Notify the listener that a product was removed
            onProductRemovedFromCart("")

        } catch (e: Exception) {
            errorReporter.logException(e, true)
        }
    }

    private fun loadCartItems() {
        try {
            // The cart is filtered by a custom-attributes object built from this single
            // campaign_id entry, so only the current campaign's items are listed.
            val payloadJson = JSONObject().apply {
                put("campaign_id", campaignId)
            }
            val customAttributesJson = CartUtils.buildCustomAttributes(payloadJson)
            cartItems = CartUtils.getLiveVideoCart(dbHelper, customAttributesJson)
            rv_cartItems.layoutManager = LinearLayoutManager(requireContext())
            // The adapter reports a removed row through this lambda, which feeds
            // removeProductFromCart.
            cartAdapter = BottomBarAttribute(
                requireContext(), false
            ) { item ->
                onCartItemRemoved(item)
            }.apply {
                setItems(cartItems)
            }
            rv_cartItems.adapter = cartAdapter
        } catch (e: Exception) {
            errorReporter.logException(e, true)
        }

        // Kept in a separate try so the panels and click listeners are still set up if loading
        // failed. In that case cartItems keeps its previous value, an empty list on the first
        // load, and the empty panel shows.
        try {
            if(cartItems.isEmpty()){
                rl_cart_empty.visibility = View.VISIBLE
                cl_cart_items.visibility = View.GONE
            } else{
                rl_cart_empty.visibility = View.GONE
                cl_cart_items.visibility = View.VISIBLE
            }
            // The watch button only dismisses the sheet and returns to the video. The payment
            // label opens the full cart screen.
            tvMakePayment.setOnClickListener { view: View? -> dismissOnMakePaymentClick(view) }
            tvPayment.setOnClickListener { view: View? -> openCartActivity(view) }
        } catch (e: Exception) {
            errorReporter.logException(e, true)
        }
    }

    private fun dismissOnCloseClick(view: View?) {
        dismiss()
    }

    /**
     * The cart count is zeroed before leaving. The source extra is "LiveVideo" or "fromRewynd"
     * depending on isLiveVideo. Tracking runs after dismiss and reads the adapter's current items.
     */
    private fun openCartActivity(view: View?) {
        BlynkAudienceLiveVideoFragment.setCartCount(0)
        val intent = Intent(requireContext(), CartActivity::class.java)
        if(isLiveVideo){
            intent.putExtra("source", "LiveVideo")
        } else{
            intent.putExtra("source", "fromRewynd")
        }
        requireContext().startActivity(intent)
        dismiss()
        trackCartProducts()
    }

    private fun applyLayoutDirection(root: View) {
        try {
            // Only a default locale whose language is "ar" gets RTL. Every other language gets
            // LTR.
            if (Locale.getDefault().language == "ar") {
                root.layoutDirection = View.LAYOUT_DIRECTION_RTL
            } else {
                root.layoutDirection = View.LAYOUT_DIRECTION_LTR
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errorReporter.logException(e, true)
        }
    }

    private fun applyMakePaymentColor() {
        cartViewModel.applyAccentBackground(llMakePayment)
    }

    private fun applyLabels() {
        try {
            // Each label passes its translation key together with the bundled string resource for
            // the same text.
            tvMyCart?.text = TranslationUtils.getTranslatedText(
                BlynkLabelKeys.Strings.productInCartKey(),
                resources.getString(R.string.blynk_label_live_video_product_in_cart)
            )
            tvPayment?.text  = TranslationUtils.getTranslatedText(
                BlynkLabelKeys.Strings.makePaymentKey(),
                resources.getString(R.string.blynk_label_live_video_make_payment)
            )
            tvEmptyCartText?.text = TranslationUtils.getTranslatedText(
                BlynkLabelKeys.Strings.noItemsInCartKey(),
                resources.getString(R.string.blynk_label_live_video_there_are_no_items_in_your_cart)
            )

            if(isLiveVideo){
                tvMakePayment?.text = TranslationUtils.getTranslatedText(
                    BlynkLabelKeys.Strings.watchLiveSaleKey(),
                    resources.getString(R.string.blynk_label_watch_live_sale)
                )
            } else {
                // In replay mode the watch button is hidden rather than relabelled.
                tvMakePayment.visibility = View.GONE
            }
        } catch (e: Exception) {
            errorReporter.logException(e, true)
        }
    }

    private fun dismissOnMakePaymentClick(view: View?) {
        dismiss()
    }

    private fun trackCartProducts() {
        try {
            // Builds one placeholder per adapter item, then copies id and name by index. For
            // example, three cart rows give three TrackedProducts in row order. Failures are only
            // printed, not reported.
            val products = Array(cartAdapter!!.getItems().size) { TrackedProduct("", "") }
            for (i in products.indices) {
                products[i].productid = cartAdapter!!.getItems()[i]!!.productID
                products[i].title = cartAdapter!!.getItems()[i]!!.name
            }
            // The event name follows the same live/replay split as the CartActivity source extra.
            val eventName = if (isLiveVideo) {
                VideoAnalytics.liveEventName()
            } else {
                VideoAnalytics.replayEventName()
            }
            VideoAnalytics.trackCartProducts(
                trackingViewModel, products, campaignId, VideoAnalytics.getSource(), eventName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
        // getString returns null for a missing bundle or key, so the constructor value is kept.
        campaignId = savedInstanceState?.getString("campaignId") ?: campaignId
        // This falls back only when the bundle itself is null. If the bundle exists but the key is
        // missing, getBoolean yields false.
        isLiveVideo = savedInstanceState?.getBoolean("isLiveVideo") ?: isLiveVideo
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("campaignId", campaignId)
        outState.putBoolean("isLiveVideo", isLiveVideo)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.blynk_fragment_cart_bottom_sheet,
            container,
            false
        )
    }

    /**
     * onResume comes after onViewCreated, so the adapter created by loadCartItems exists before
     * the first refresh. The cart is re-read here so changes made in CartActivity show on return.
     */
    override fun onResume() {
        super.onResume()
        refreshCartItems()
    }

    private fun refreshCartItems() {
        try {
            val payloadJson = JSONObject().apply {
                put("campaign_id", campaignId)
            }
            val customAttributesJson = CartUtils.buildCustomAttributes(payloadJson)
            cartItems = CartUtils.getLiveVideoCart(dbHelper, customAttributesJson)
            // Requires cartAdapter to have been created by loadCartItems. If it is null, the
            // exception is caught and logged, and the panels are left unchanged.
            cartAdapter!!.setItems(cartItems)

            if(cartItems.isEmpty()){
                rl_cart_empty.visibility = View.VISIBLE
                cl_cart_items.visibility = View.GONE
            } else{
                rl_cart_empty.visibility = View.GONE
                cl_cart_items.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            errorReporter.logException(e, true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog and its window already exist by onViewCreated, so the animation style can be
        // set here.
        dialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation
        // The store must exist before setupViews, because loadCartItems passes it to the cart
        // query.
        dbHelper = WishlistStore(requireContext())
        setupViews(view)
    }

    /**
     * Labels run before loadCartItems and the panel toggling. Tapping the drag handle closes the
     * sheet.
     */
    fun setupViews(view: View) {
        applyLayoutDirection(view)
        applyMakePaymentColor()
        applyLabels()
        loadCartItems()
        cl_drag_handle.setOnClickListener{
            dismissOnCloseClick(it)
        }
    }
}

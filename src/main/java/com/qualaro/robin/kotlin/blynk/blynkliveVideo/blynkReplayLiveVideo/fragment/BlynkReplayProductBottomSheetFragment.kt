/*
 * Shows a bottom sheet over a replay or live video in one of two modes: a list of the campaign's
 * products, or one product with its options, variants, price, cart and wishlist controls. The
 * constructor's isLive flag picks the mode, and selectedIndex picks the product. In product mode,
 * each option or variant pick rebuilds selectedTitle and then calls refreshPriceAndButtons. That
 * call asks ProductActionHelper.buildCartItem for a new cartProduct and updates the price, image
 * and buttons through callbacks. The add-to-cart, tracking and wishlist handlers all read that
 * cartProduct. The sheet dismisses itself when paused or restored from saved state, and a
 * companion counter shared by every instance decides when ProductListAdapter's suppression flag is
 * cleared.
 */
package com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkReplayLiveVideo.fragment

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Paint
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.shopwhitetree.R
import com.qualaro.robin.storage.CartUtils
import com.qualaro.robin.storage.WishlistStore
import com.qualaro.robin.kotlin.app as errorLogger
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkAudienceView.fragment.BlynkCartBottomSheetFragment
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.feature.analytics.TrackingHelper
import com.qualaro.robin.kotlin.feature.view.product.adapter.OptionAdapter
import com.qualaro.robin.kotlin.feature.view.product.adapter.VariantAdapter
import com.qualaro.robin.kotlin.feature.view.list.adapter.ProductListAdapter
import com.qualaro.robin.kotlin.data.factory.ViewModelFactory
import com.qualaro.robin.kotlin.livevideo.data.model.response.Product
import com.qualaro.robin.kotlin.livevideo.repository.LiveVideoRepository
import com.qualaro.robin.kotlin.data.remote.response.product.VariantItem
import com.qualaro.robin.kotlin.livevideo.viewmodel.LiveVideoViewModel as ReplayLiveVideoViewModel
import com.qualaro.robin.kotlin.livevideo.viewmodel.AnalyticsViewModel as ReplayViewModel
import com.qualaro.robin.kotlin.constants.TranslationKeys
import com.qualaro.robin.kotlin.utils.DialogHelper
import com.qualaro.robin.kotlin.utils.ProductActionHelper
import com.qualaro.utils.AnalyticsHelper
import com.qualaro.utils.CartStorage
import com.qualaro.utils.TranslationUtils
import core.shared.api.WishlistApi
import app.config.AppConfig
import app.config.CartItem
import app.config.CheckoutSession
import app.config.UserSession
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * productsList[selectedIndex] becomes selectedProduct when the instance is built.
 * onProductAddedToCart receives an empty string after an add-to-cart or when the cart sheet
 * reports back, and receives a forwarded title from product sheets opened out of list mode.
 */
class BlynkReplayProductBottomSheetFragment(
    private var productsList: List<Product?>,
    private var selectedIndex: Int,
    private var isLive: Boolean,
    private var campaignId: String,
    private var isReplayEnabled: Boolean,
    private var replayLiveVideoViewModel: ReplayLiveVideoViewModel,
    private var onProductAddedToCart: (String) -> Unit
) : BottomSheetDialogFragment(), LifecycleObserver {

    /** The system recreates the sheet with this one. Its products are not kept, so onCreate closes it. */
    constructor() : this(listOf(Product()), 0, false, "", false, ReplayLiveVideoViewModel(LiveVideoRepository()), { })

    /**
     * Set in onCreateView to the same view that requireView returns; several lookups go through it
     * with !!.
     */
    private var rootView: View? = null
    /**
     * Created in showCurrentProduct before any call to updateVariants, which dereferences it with
     * !!; it feeds rv_selected_product_variants.
     */
    private var variantAdapter: VariantAdapter? = null
    /**
     * Written by updateVariants when the filtered variant list is empty; the variant picker's
     * click handler reads it to show or hide the no-variants message.
     */
    private var noVariants: Boolean = false
    /**
     * Assigned only when the product's option count is not exactly one, so in the two
     * single-option paths rv_select_options gets a null adapter.
     */
    private var optionAdapter: OptionAdapter? = null
    /**
     * Always the index of the product's last option, set by updateVariants; the variant callback
     * stores the chosen value under its string form in selectedVariantMap.
     */
    private var selectedOptionIndex: Int? = null
    private var wishlistStore: WishlistStore? = null
    /**
     * Becomes true when the store already holds the product at setup or after an add tap; it picks
     * the add or remove branch in onWishlistClicked.
     */
    private var isWishlisted: Boolean = false
    /**
     * buildSelectedTitle rebuilds this from the map's values. In multi-option mode updateVariants
     * joins it into the title prefix that variant titles must match.
     */
    private var selectedOptionValues: ArrayList<String> = ArrayList()
    /**
     * Replaced each time setupPriceAndButtons runs; until then it is an empty CartItem, which the
     * buy, wishlist and tracking handlers would use as is.
     */
    private var cartProduct = CartItem()
    /**
     * Holds the joined variant title, such as "M / Red". Stays empty until a selection exists;
     * onResume only refreshes once it is non-empty.
     */
    private var selectedTitle: String = ""
    /**
     * Maps an option index, as a string, to its chosen value. buildSelectedTitle joins the values
     * in the map's iteration order.
     */
    private var selectedVariantMap = HashMap<String, String>()
    /**
     * Evaluated during construction; the !! throws if the chosen entry is null, and the no-arg
     * constructor yields an empty Product here.
     */
    private var selectedProduct: Product = productsList[selectedIndex]!!

    /**
     * Lazy because requireContext only works once the fragment is attached. The ViewModel is
     * scoped to this fragment and passed to ProductListAdapter and TrackingHelper.
     */
    private val fragmentViewModel: ReplayViewModel by lazy {
        val factory = ViewModelFactory(requireContext())
        ViewModelProvider(this@BlynkReplayProductBottomSheetFragment, factory)[ReplayViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers the fragment as an observer of its own lifecycle.
        lifecycle.addObserver(this)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // Inflate the layout
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        rootView = inflater.inflate(R.layout.blynk_fragment_replay_product_bottom_sheet, container, false)
        return rootView
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView because every setup step looks up children through
        // requireView.
        this.initViews(view)
    }

    override fun onResume() {
        super.onResume()
        // Skipped while no variant title exists, so the select-variant button state set by
        // showCurrentProduct is not overwritten.
        if (selectedTitle.isNotEmpty()) {
            refreshPriceAndButtons()
        }
    }

    /**
     * Bails out when the fragment has no activity. runOnUiThread runs the block at once when
     * already on the main thread, so callers there see the new cartProduct immediately after the
     * call.
     */
    private fun refreshPriceAndButtons() {
        try {
            if (activity != null) {
                requireActivity().runOnUiThread { setupPriceAndButtons(this) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    /**
     * List mode. It shows the product list and hides the add-to-cart panel. Tapping an item
     * dismisses this sheet and opens a fresh sheet for that product.
     */
    private fun showProductList() {
        try {
            requireView().findViewById<RelativeLayout>(R.id.rl_main).visibility = View.VISIBLE
            requireView().findViewById<CustomTextView>(R.id.tvLiveVideoCurrentlyShowing).visibility =
                View.VISIBLE
            requireView().findViewById<CustomTextView>(R.id.tvLiveVideoCurrentlyShowing).text =
                TranslationUtils.translate(
                    TranslationKeys.replayProductWentLive(),
                    getString(R.string.blynk_label_replay_product_went_live)
                )
            requireView().findViewById<ConstraintLayout>(R.id.clClose).visibility = View.VISIBLE
            // No product is chosen yet in list mode, so the add-to-cart panel stays hidden.
            requireView().findViewById<ConstraintLayout>(R.id.cl_add_to_cart).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvProductList).layoutManager =
                LinearLayoutManager(requireContext())
            requireView().findViewById<RecyclerView>(R.id.rvProductList).adapter =
                ProductListAdapter(productsList, replayLiveVideoViewModel, requireContext(), fragmentViewModel, campaignId) {
                    this@BlynkReplayProductBottomSheetFragment.dismiss()
                    val bottomSheetFragment =
                        BlynkReplayProductBottomSheetFragment(
                            productsList, it, true, getCampaignId(), isReplayEnabled,
                            replayLiveVideoViewModel
                        ) {
                            // Forwards the title from the child sheet to this sheet's own
                            // listener, so the host gets it even though this sheet is already
                            // dismissed.
                            productTitle ->
                            onProductAddedToCart.invoke(productTitle)
                        }
                    bottomSheetFragment.show(
                        requireActivity().supportFragmentManager,
                        bottomSheetFragment.tag
                    )
                }
            // A selectedIndex of -1 hides the rl_main container that was made visible at the top
            // of this method.
            if (selectedIndex == -1) {
                requireView().findViewById<RelativeLayout>(
                    R.id.rl_main
                ).visibility = View.GONE
            } else {
                requireView().findViewById<RelativeLayout>(
                    R.id.rl_main
                ).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showCurrentProduct() {
        try {
            requireView().findViewById<RelativeLayout>(R.id.rl_main).visibility = View.GONE
            requireView().findViewById<CustomTextView>(R.id.tvLiveVideoCurrentlyShowing).visibility =
                View.VISIBLE
            requireView().findViewById<CustomTextView>(R.id.tvLiveVideoCurrentlyShowing).text =
                TranslationUtils.translate(
                    "livevideo_page_label_currently_showing",
                    getString(R.string.blynk_label_live_video_currenlty_showing)
                )
            requireView().findViewById<ConstraintLayout>(R.id.cl_add_to_cart).visibility = View.VISIBLE
            requireView().findViewById<CustomTextView>(R.id.tvProductTitle).text = selectedProduct.title
            requireView().findViewById<CustomTextView>(R.id.tvVariantPrice).text =
                ProductActionHelper.getPriceText(selectedProduct)
            selectedProduct.image?.src?.let {
                DialogHelper.loadImage(
                    requireView().findViewById<AppCompatImageView>(
                        R.id.imgReplayBottomProduct
                    ), it, requireContext()
                )
            }
            // ORs in the strike-through flag so the retail price is crossed out without clearing
            // flags already set on the view.
            requireView().findViewById<CustomTextView>(R.id.tvVariantRetailPrice).paintFlags =
                rootView!!.findViewById<CustomTextView>(R.id.tvVariantRetailPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            requireView().findViewById<RecyclerView>(R.id.rv_selected_product_variants).layoutManager =
                LinearLayoutManager(requireContext())
            // Runs when a variant row is picked. It closes the variant panel and restores the main
            // panel. It then records the value, rebuilds the title and refreshes price and
            // buttons.
            variantAdapter = VariantAdapter(
                requireContext(),
                false
            ) { variantValue, _, _ ->
                requireView().findViewById<RelativeLayout>(R.id.rlSelectedVariant).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.ibClose).visibility = View.GONE
                requireView().findViewById<CustomTextView>(R.id.tvLiveVideoCurrentlyShowing).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.ibShare).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.cl_add_to_cart).visibility =
                    View.VISIBLE
                requireView().findViewById<CustomTextView>(R.id.tvSelectOption).text = variantValue
                // Example: with options Size and Color, selectedOptionIndex is 1, so picking "Red"
                // stores map["1"] = "Red".
                selectedVariantMap[selectedOptionIndex.toString()] = variantValue
                selectedTitle = buildSelectedTitle(selectedVariantMap)
                refreshPriceAndButtons()
            }
            val options = selectedProduct.options!!
            // A single option whose first variant is titled "Default Title", compared
            // case-insensitively, leaves nothing to choose. The title is set directly and the
            // picker row is hidden.
            if (options.size == 1 && selectedProduct.variants!!.isNotEmpty() &&
                selectedProduct.variants!![0]!!.title.equals("Default Title", ignoreCase = true)
            ) {
                selectedTitle = selectedProduct.variants!![0]!!.title!!
                refreshPriceAndButtons()
                requireView().findViewById<LinearLayoutCompat>(
                    R.id.view_select_variants
                ).visibility = View.GONE
            } else if (options.size == 1) {
                ProductActionHelper.showSelectVariant(
                    requireView().findViewById<LinearLayoutCompat>(R.id.llReplayBuyNow),
                    requireView().findViewById<CustomTextView>(R.id.tvReplayBuyNow),
                    requireView().findViewById<LinearLayoutCompat>(R.id.llReplayViewInCart),
                    requireView().findViewById<LinearLayoutCompat>(R.id.llReplaySoldOut)
                )
                updateVariants(true)
                requireView().findViewById<CustomTextView>(
                    R.id.tvSelectOption
                ).text = getString(R.string.blynk_label_choose) + selectedProduct.options!![selectedProduct.options!!.size - 1]!!.name
            } else {
                // For any other option count, OptionAdapter reports the whole pick map. Each
                // report replaces selectedVariantMap and rebuilds the title. It then refreshes
                // price and buttons and reloads the last option's variants filtered by the earlier
                // picks.
                optionAdapter = OptionAdapter(requireContext(), selectedProduct.variants) {
                    selectedVariantMap = it
                    selectedTitle = buildSelectedTitle(it)
                    refreshPriceAndButtons()
                    updateVariants(false)
                }
                requireView().findViewById<CustomTextView>(
                    R.id.tvSelectOption
                ).text =
                    getString(R.string.blynk_label_choose) + (selectedProduct.options!![selectedProduct.options!!.size - 1])!!.name
                optionAdapter!!.setOptions(selectedProduct.options!!)
            }
            requireView().findViewById<RecyclerView>(R.id.rv_select_options).layoutManager =
                LinearLayoutManager(requireContext())
            // Stays null in the two single-option cases, so this list shows nothing there.
            requireView().findViewById<RecyclerView>(R.id.rv_select_options).adapter = optionAdapter
            requireView().findViewById<CustomTextView>(R.id.tvReplayBuyNow).setOnClickListener {
                // Adds the current cartProduct to the cart. The callback always notifies the host
                // with an empty string, switches to view-in-cart only when the add succeeded, and
                // then logs a tracking event.
                ProductActionHelper.addToCart(
                    requireContext(),
                    cartProduct,
                    true,
                    layoutInflater
                ) { added ->
                    onProductAddedToCart.invoke("")
                    if (added) {
                        ProductActionHelper.showViewInCart(
                            requireView().findViewById<LinearLayoutCompat>(R.id.llReplayBuyNow),
                            requireView().findViewById<LinearLayoutCompat>(R.id.llReplayViewInCart),
                            requireView().findViewById<LinearLayoutCompat>(R.id.llReplaySoldOut),
                        )
                    }

                    // The suppression flag on ProductListAdapter decides which event is logged:
                    // add-to-cart when set, view-cart otherwise.
                    if (ProductListAdapter.isSuppressed()) {
                        TrackingHelper.trackEvent(
                            fragmentViewModel,
                            cartProduct,
                            getCampaignId(),
                            TrackingHelper.addToCartEvent()
                        )
                    } else {
                        TrackingHelper.trackEvent(
                            fragmentViewModel,
                            cartProduct,
                            getCampaignId(),
                            TrackingHelper.viewCartEvent()
                        )
                    }
                }
            }
            requireView().findViewById<CustomTextView>(R.id.btnViewCart).setOnClickListener {
                try {
                    // Opens the cart sheet. When that sheet reports back, the buttons are
                    // refreshed in case the cart changed, and the host is notified.
                    val cartFragment = BlynkCartBottomSheetFragment(
                        campaignId,
                        false
                    ) {
                        refreshPriceAndButtons()
                        onProductAddedToCart.invoke("")
                    }

                    cartFragment.show(
                        requireActivity().supportFragmentManager,
                        cartFragment.tag
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    errorLogger.log(e, true)
                }
            }
            // Opens the variant panel in place of the main add-to-cart panel. The no-variants
            // message follows the result of the last updateVariants run.
            requireView().findViewById<LinearLayoutCompat>(R.id.view_select_variants).setOnClickListener {
                requireView().findViewById<RelativeLayout>(R.id.rlSelectedVariant).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.clClose).visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.ibClose).visibility = View.VISIBLE
                requireView().findViewById<CustomTextView>(
                    R.id.tvLiveVideoCurrentlyShowing
                ).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.ibShare).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.cl_add_to_cart).visibility =
                    View.GONE
                if (!noVariants) {
                    rootView!!.findViewById<CustomTextView>(R.id.txtNoReplayVariant).visibility =
                        View.GONE
                } else {
                    rootView!!.findViewById<CustomTextView>(R.id.txtNoReplayVariant).visibility =
                        View.VISIBLE
                }
            }
            // Runs last, so the wishlist button is wired only if every step above finished without
            // throwing.
            setupWishlistButton(selectedProduct)
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    /**
     * Always called with this fragment. It builds three callbacks and hands them, with the
     * selected title, product and campaign, to buildCartItem. The returned item replaces
     * cartProduct.
     */
    private fun setupPriceAndButtons(fragment: BlynkReplayProductBottomSheetFragment) {
        val onImage: (String) -> Unit = { url ->
            if (fragment.context != null && url.isNotEmpty()) {
                // Skips empty URLs and fragments that have lost their context, since
                // requireContext would throw there.
                Glide.with(fragment.requireContext()).load(url)
                    .into(fragment.requireView().findViewById<AppCompatImageView>(R.id.imgReplayBottomProduct))
            }
        }

        val onPrices: (String, String, String) -> Unit = { sp, rp, disc ->
            fragment.requireView().findViewById<CustomTextView>(R.id.tvVariantPrice).text = sp
            fragment.requireView().findViewById<CustomTextView>(R.id.tvVariantPrice).visibility =
                View.VISIBLE

            if (rp.isNotEmpty() && disc.isNotEmpty()) {
                fragment.requireView().findViewById<CustomTextView>(R.id.tvVariantRetailPrice).text =
                    rp

                fragment.requireView().findViewById<CustomTextView>(R.id.tvDiscount).text =
                    disc

                fragment.requireView().findViewById<CustomTextView>(R.id.tvVariantRetailPrice).visibility =
                    View.VISIBLE

                fragment.requireView().findViewById<CustomTextView>(R.id.tvDiscount).visibility =
                    View.VISIBLE
            } else {
                fragment.requireView().findViewById<CustomTextView>(R.id.tvVariantRetailPrice).visibility =
                    View.GONE

                fragment.requireView().findViewById<CustomTextView>(R.id.tvDiscount).visibility =
                    View.GONE
            }
        }

        // Flags are checked in the order add-to-cart, sold out, view-in-cart, select-variant, and
        // the first true one wins. With all four false the buttons keep their current state.
        val onButtons: (Boolean, Boolean, Boolean, Boolean) -> Unit = { addToCart, soldOut, viewInCart, selectVariant ->
            val btnAdd = fragment.requireView().findViewById<LinearLayoutCompat>(R.id.llReplayBuyNow)
            val llViewInCart = fragment.requireView().findViewById<LinearLayoutCompat>(R.id.llReplayViewInCart)
            val llSoldOut = fragment.requireView()
                .findViewById<LinearLayoutCompat>(R.id.llReplaySoldOut)

            if (addToCart) {
                val tvBuyNow = fragment.requireView().findViewById<CustomTextView>(R.id.tvReplayBuyNow)
                ProductActionHelper.showAddToCart(btnAdd, tvBuyNow, llViewInCart, llSoldOut)
            } else if (soldOut) {
                ProductActionHelper.showSoldOut(btnAdd, llViewInCart, llSoldOut)
            } else if (viewInCart) {
                ProductActionHelper.showViewInCart(btnAdd, llViewInCart, llSoldOut)
            } else if (selectVariant) {
                val tvBuyNow = fragment.requireView().findViewById<CustomTextView>(R.id.tvReplayBuyNow)
                ProductActionHelper.showSelectVariant(btnAdd, tvBuyNow, llViewInCart, llSoldOut)
            }
        }

        fragment.cartProduct = ProductActionHelper.buildCartItem(
            fragment.selectedTitle,
            fragment.selectedProduct,
            fragment.campaignId,
            onImage,
            onPrices,
            onButtons
        )
    }

    /**
     * Builds the rows for the last option's values. With isSingle true, a variant matches when its
     * title equals the value. Otherwise its title must equal the earlier picks joined with " / "
     * plus the value. Each match becomes a VariantItem with its price, compare-at price and stock.
     */
    private fun updateVariants(isSingle: Boolean) {
        try {
            val variantArray = ArrayList<VariantItem>()
            val variantList = ArrayList<String>()
            // selectedOptionIndex is always reset to the last option here.
            selectedOptionIndex = selectedProduct.options!!.size - 1

            if (isSingle) {
                for (value in selectedProduct.options!![selectedProduct.options!!.size - 1]!!.values!!) {
                    for (variant in selectedProduct.variants!!) {
                        if (value == variant!!.title!!) {
                            variantList.add(variant.inventoryQuantity.toString())
                            val item = VariantItem(
                                value,
                                variant.price!!,
                                variant.compareAtPrice,
                                variant.inventoryQuantity
                            )
                            // When out-of-stock variants are to be hidden, only variants with
                            // inventory above zero are kept; a null inventory throws at the !!.
                            if (CheckoutSession.hide_outofstock_variants) {
                                if (variant.inventoryQuantity!!.toInt() > 0) {
                                    variantArray.add(item)
                                }
                            } else {
                                variantArray.add(item)
                            }
                        }
                    }
                }
            } else {
                // Once every option has a pick, the list also holds the last option's own value,
                // so the entry at that index is dropped. Example: ["M", "Red"] for two options
                // becomes ["M"].
                if (selectedOptionValues.size == selectedProduct.options!!.size) {
                    selectedOptionValues.removeAt(selectedOptionIndex!!)
                }
                // Example: picks ["M"] give the prefix "M / ", so values Red and Blue are matched
                // against "M / Red" and "M / Blue".
                var variant = ""
                selectedOptionValues.forEach { value ->
                    variant += "$value / "
                }

                for (value in selectedProduct.options!![selectedProduct.options!!.size - 1]!!.values!!) {
                    val variantTitle = "$variant$value"
                    for (item in selectedProduct.variants!!) {
                        if (variantTitle == item!!.title!!) {
                            variantList.add(item.inventoryQuantity.toString())
                            val variantItem =
                                VariantItem(
                                    value,
                                    item.price!!,
                                    item.compareAtPrice,
                                    item.inventoryQuantity
                                )
                            if (CheckoutSession.hide_outofstock_variants) {
                                if (item.inventoryQuantity!!.toInt() > 0) {
                                    variantArray.add(variantItem)
                                }
                            } else {
                                variantArray.add(variantItem)
                            }
                        }
                    }
                }
            }
            val variantsView = requireView().findViewById<RecyclerView>(
                R.id.rv_selected_product_variants
            )
            val adapter = variantAdapter!!
            // Items are set before the adapter is attached, so the list first draws with the new
            // rows.
            adapter.setItems(variantArray)
            variantsView.adapter = adapter
            rootView!!.findViewById<CustomTextView>(R.id.txtNoReplayVariant).text =
                TranslationUtils.translate(
                TranslationKeys.replayNoVariantsAvailable(),
                getString(R.string.blynk_label_replay_no_variants_available)
            )
            // An empty result, which includes the case where every match was out of stock and
            // hidden, shows the no-variants message and sets noVariants for the picker's click
            // handler.
            if (variantArray.isNotEmpty()) {
                noVariants = false
                rootView!!.findViewById<CustomTextView>(R.id.txtNoReplayVariant).visibility = View.GONE
            } else {
                noVariants = true
                rootView!!.findViewById<CustomTextView>(R.id.txtNoReplayVariant).visibility =
                    View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    /**
     * Joins the map values with " / " and resets selectedOptionValues to those same values in the
     * same order. Example: "M / Red / " loses its last two characters to give "M / Red ", and trim
     * yields "M / Red". An empty map makes substring(0, -2) throw, so the result is "".
     */
    private fun buildSelectedTitle(map: HashMap<String, String>): String =
        try {
            var newTitle = ""

            selectedOptionValues = ArrayList()

            for ((_, value) in map) {
                newTitle = "$newTitle$value / "
                selectedOptionValues.add(value)
            }

            newTitle.substring(0, newTitle.length - 2).trim()
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
            ""
        }

    /**
     * This function sets up the initial views and listeners
     * @param view: the root view of the fragment
     * @return none
     **/
    private fun initViews(view: View) {
        try {
            // Each step catches its own exceptions, so one failing does not stop the rest.
            // configureDialogWindow runs before setupLiveState because the wishlist setup inside
            // showCurrentProduct reads wishlistStore.
            applyLayoutDirection(view)
            configureDialogWindow()
            applyButtonRadius()
            applyLabels()
            setupLiveState()
            setupCloseClick()
            setupDialogKeyListener()
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    private fun configureDialogWindow() {
        try {
            dialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation
            // The wishlist store is created here; setupWishlistButton and the wishlist click
            // handler both depend on it.
            wishlistStore = WishlistStore(requireContext())
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    private fun applyLabels() {
        try {
            // Each label takes its translation key, falling back to the bundled string resource.
            requireView().findViewById<CustomTextView>(R.id.tvReplayBuyNow)?.text =
                TranslationUtils.translate(
                    "livevideo_page_button_add_to_cart",
                    resources.getString(R.string.blynk_label_live_video_add_to_cart)
                )

            requireView().findViewById<CustomTextView>(R.id.tvSoldOut)?.text =
                TranslationUtils.translate(
                    "livevideo_page_button_out_of_stock",
                    resources.getString(R.string.blynk_label_live_video_soldout)
                )

            requireView().findViewById<CustomTextView>(R.id.btnViewCart).text =
                TranslationUtils.translate(
                    "livevideo_page_button_view_cart",
                    resources.getString(R.string.blynk_label_live_video_view_cart)
                )
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    private fun applyButtonRadius() {
        try {
            // Both cart buttons get the same corner radius.
            DialogHelper
                .applyCornerRadius(requireView().findViewById<LinearLayoutCompat>(R.id.llReplayBuyNow), 10f)

            DialogHelper
                .applyCornerRadius(requireView().findViewById<LinearLayoutCompat>(R.id.llReplayViewInCart), 10f)
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    private fun setupLiveState() {
        try {
            // isLive chooses the mode: product mode when true, product list otherwise.
            if (isLive) showCurrentProduct() else showProductList()
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    private fun setupCloseClick() {
        try {
            requireView().findViewById<ConstraintLayout>(R.id.clClose).setOnClickListener {
                onCloseClicked(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    private fun applyLayoutDirection(view: View) {
        try {
            val language = Locale.getDefault().language
            // Only an Arabic default locale switches to right-to-left; every other language is
            // forced left-to-right.
            if (language == "ar") {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            } else {
                view.layoutDirection = View.LAYOUT_DIRECTION_LTR
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    private fun setupDialogKeyListener() {
        try {
            // Only the back key's up event is handled. Returning true there consumes it, while
            // down events return false and pass through.
            dialog!!.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event!!.action == KeyEvent.ACTION_UP) {
                    val llSelectedVariant =
                        requireView().findViewById<RelativeLayout>(
                            R.id.rlSelectedVariant
                        )
                    // Back closes the variant panel first and restores the main panel; only a
                    // second back, with the panel hidden, dismisses the sheet.
                    if (llSelectedVariant.isShown) {
                        llSelectedVariant.visibility = View.GONE
                        requireView().findViewById<AppCompatImageView>(R.id.ibClose).visibility =
                            View.GONE
                        requireView().findViewById<CustomTextView>(R.id.tvLiveVideoCurrentlyShowing).visibility =
                            View.VISIBLE
                        requireView().findViewById<AppCompatImageView>(R.id.ibShare).visibility =
                            View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.cl_add_to_cart).visibility =
                            View.VISIBLE
                    } else {
                        this@BlynkReplayProductBottomSheetFragment.dismiss()
                    }
                    true
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    private fun setupWishlistButton(product: Product) {
        try {
            // A product already stored in the wishlist starts with the like animation played and
            // the flag set, so the first tap removes it.
            if (CartUtils.isInWishlist(product.id.toString(), wishlistStore)) {
                isWishlisted = true
                requireView().findViewById<LottieAnimationView>(
                    R.id.animationLike
                ).playAnimation()
            }

            requireView().findViewById<LottieAnimationView>(R.id.animationLike)
                .setOnClickListener {
                    onWishlistClicked(it, product)
                }
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    /**
     * Same two-level close as the back key, except that clClose is also made visible here.
     */
    private fun onCloseClicked(it: View) {
        val llSelectedVariant =
            requireView().findViewById<RelativeLayout>(
                R.id.rlSelectedVariant
            )
        if (llSelectedVariant.isShown) {
            llSelectedVariant.visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.ibClose).visibility = View.GONE
            requireView().findViewById<CustomTextView>(R.id.tvLiveVideoCurrentlyShowing).visibility =
                View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.clClose).visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.ibShare).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.cl_add_to_cart).visibility =
                View.VISIBLE
        } else {
            this@BlynkReplayProductBottomSheetFragment.dismiss()
        }
    }

    private fun onWishlistClicked(
        it: View,
        productItem: Product
    ) {
        try {
            // Refreshes first so cartProduct matches the current selection. On the main thread
            // this completes before the branches below read it.
            refreshPriceAndButtons()
            if (!isWishlisted) {
                // When wishlists are enabled and a user is signed in, the change goes to the
                // server, and the store, animation, toast and tracking wait for success. Otherwise
                // they run at once against the store.
                if (CheckoutSession.isWishlistEnabled && UserSession.getCurrentUser() != null) {
                    WishlistApi.add(
                        productItem.id.toString(),
                        null,
                        object : WishlistApi.WishlistCallback {
                            override fun success() {
                                CartUtils.addToWishlist(
                                    cartProduct,
                                    wishlistStore,
                                    context
                                )
                                requireView().findViewById<LottieAnimationView>(R.id.animationLike)
                                    .playAnimation()
                                Toast.makeText(
                                    requireContext(),
                                    TranslationUtils.translate(
                                        "wishlist_page_item_added_text",
                                        requireContext()
                                            .getString(R.string.blynk_label_item_added_wishlist)
                                    ),
                                    Toast.LENGTH_SHORT
                                ).show()
                                TrackingHelper.trackEvent(
                                    fragmentViewModel,
                                    cartProduct,
                                    getCampaignId(),
                                    TrackingHelper.wishlistAddEvent()
                                )
                            }

                            override fun failure() {
                                isWishlisted = false
                            }
                        }
                    )
                } else {
                    CartUtils.addToWishlist(
                        cartProduct,
                        wishlistStore,
                        context
                    )
                    requireView().findViewById<LottieAnimationView>(R.id.animationLike)
                        .playAnimation()
                    Toast.makeText(
                        requireContext(),
                        TranslationUtils.translate(
                            "wishlist_page_item_added_text",
                            requireContext().getString(R.string.blynk_label_item_added_wishlist)
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Uses campaignId directly, which is the same value getCampaignId returns.
                    TrackingHelper.trackEvent(
                        fragmentViewModel,
                        cartProduct,
                        campaignId,
                        TrackingHelper.wishlistAddEvent()
                    )
                }

                // These run right away, without waiting for the WishlistApi callback. The flag is
                // set here, so the next tap goes to the remove branch, unless the server add fails.
                AnalyticsHelper.trackAdd(cartProduct, requireContext())
                CartStorage.save(requireContext(), cartProduct)
                isWishlisted = true
                val wishlistObj = JSONObject()
                try {
                    wishlistObj.put("Name", cartProduct.name)
                    wishlistObj.put("App Name", AppConfig.APP_NAME)
                    wishlistObj.put("productId", cartProduct.productID)
                    wishlistObj.put("quantity", cartProduct.quantity.toInt())
                    wishlistObj.put("price", cartProduct.sellingPrice)
                } catch (e: Exception) {
                    e.printStackTrace()
                    errorLogger.log(e, true)
                }
            } else {
                // On the server path the flag is cleared only on success, so a failed removal
                // leaves the product marked as wishlisted.
                if (CheckoutSession.isWishlistEnabled && UserSession.getCurrentUser() != null) {
                    WishlistApi.remove(
                        cartProduct.productID,
                        null,
                        object : WishlistApi.WishlistCallback {
                            override fun success() {
                                CartUtils.removeFromWishlist(
                                    cartProduct,
                                    wishlistStore,
                                    context
                                )
                                isWishlisted = false
                                requireView().findViewById<LottieAnimationView>(R.id.animationLike)
                                    .cancelAnimation()
                                // The heart animation is reloaded after cancelling the current
                                // one.
                                requireView().findViewById<LottieAnimationView>(R.id.animationLike)
                                    .setAnimation(R.raw.heart_animation)
                                Toast.makeText(
                                    requireContext(),
                                    TranslationUtils.translate(
                                        "wishlist_page_item_removed_text",
                                        requireContext()
                                            .getString(R.string.blynk_label_item_removed_wishlist)
                                    ),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                            override fun failure() {
                            }
                        }
                    )
                } else {
                    CartUtils.removeFromWishlist(
                        cartProduct,
                        wishlistStore,
                        context
                    )
                    isWishlisted = false
                    requireView().findViewById<LottieAnimationView>(R.id.animationLike)
                        .cancelAnimation()
                    requireView().findViewById<LottieAnimationView>(R.id.animationLike)
                        .setAnimation(R.raw.heart_animation)
                    Toast.makeText(
                        requireContext(),
                        TranslationUtils.translate(
                            "wishlist_page_item_removed_text",
                            requireContext().getString(R.string.blynk_label_item_removed_wishlist)
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // Tracked on every remove tap, whether or not the server call later succeeds.
                AnalyticsHelper.trackRemove(cartProduct, requireContext())
                val obj = JSONObject()
                try {
                    obj.put("Name", cartProduct.name)
                    obj.put("App Name", AppConfig.APP_NAME)
                } catch (e: Exception) {
                    e.printStackTrace()
                    errorLogger.log(e, true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errorLogger.log(e, true)
        }
    }

    companion object {

        /**
         * Shared by every instance. It lets the ProductListAdapter suppression flag survive
         * exactly one dismiss before it is cleared.
         */
        private var dismissState = 0
    }

    /**
     * Child sheets and tracking calls read the campaign through this getter.
     */
    fun getCampaignId(): String {
        return this.campaignId
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Example: a list sheet dismissed while suppression is on moves the counter from 0 to 1
        // and keeps suppression. The next dismiss, such as the product sheet it opened, resets the
        // counter to 0 and clears suppression. A dismiss with suppression off also resets and
        // clears.
        if (ProductListAdapter.isSuppressed() && dismissState == 0) {
            dismissState = 1
        } else {
            dismissState = 0
            ProductListAdapter.setSuppressed(false)
        }
        super.onDismiss(dialog)
    }

    override fun onPause() {
        super.onPause()
        // Any pause, such as the app going to the background, closes the sheet, so it never comes
        // back in a resumed state.
        this@BlynkReplayProductBottomSheetFragment.dismiss()
    }
}

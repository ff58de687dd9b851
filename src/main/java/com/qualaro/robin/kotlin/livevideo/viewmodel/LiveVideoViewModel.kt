/*
 * Backs an audience live-video screen: it fetches the video's details through the repository,
 * keeps Firebase Realtime Database listeners on the channel's blocked users, viewer count, comment
 * count, products, API version and comments, and writes viewer entries and new comments back. Each
 * observe method stores its query and listener in paired fields so removeAllListeners can detach
 * them. Comment paging shares lastCommentKey between observeLatestComments and loadOlderComments.
 * buildCartItem turns a chosen product or variant into a CartItem and reports price text and
 * button state through callbacks. Agora engine events reach the screen through a nested forwarding
 * handler.
 */
package com.qualaro.robin.kotlin.livevideo.viewmodel

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.airbnb.lottie.LottieAnimationView
import com.facebook.FacebookSdk
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.shopwhitetree.R
import com.qualaro.robin.storage.CartUtils
import com.qualaro.robin.kotlin.app
import com.qualaro.robin.kotlin.blynk.blynkliveVideo.blynkAudienceView.fragment.BlynkAudienceLiveVideoFragment
import com.qualaro.robin.kotlin.livevideo.data.model.response.AudienceLiveVideoResponse
import com.qualaro.robin.kotlin.livevideo.data.model.response.Product
import com.qualaro.robin.kotlin.livevideo.data.model.reservation.ReservationResponse2
import com.qualaro.robin.kotlin.livevideo.repository.LiveVideoRepository
import com.qualaro.robin.kotlin.labels.BlynkLabelKeys
import com.qualaro.utils.ColorUtils
import com.qualaro.utils.CurrencyFormatter
import com.qualaro.utils.TranslationUtils
import core.shared.analytics.event.helper.EventHelper
import app.config.AppConfig
import app.config.CartItem
import app.config.CheckoutSession
import core.shared.model.FirebaseVariant
import app.config.UserSession
import app.config.VideoChatMessage
import app.config.ViewerInfo
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import org.json.JSONObject

/**
 * Holds Firebase listeners and UI helper logic for one live video. Every Firebase callback runs
 * its work inside try/catch and logs failures, so a malformed node never reaches the caller as an
 * exception.
 */
class LiveVideoViewModel(private val repository: LiveVideoRepository) : ViewModel() {

    private var firebaseDatabase: FirebaseDatabase = app.firebaseDatabase()
    /**
     * Replaced with a fresh instance on every buildCartItem call; it holds the most recently built
     * item.
     */
    private var cartItem = CartItem()
    /**
     * Each query below is paired with the listener field of the same topic. removeAllListeners
     * uses each pair, so a query must be stored whenever its listener is.
     */
    private var apiVersionQuery: Query? = null
    private var productsQuery: Query? = null
    private var viewCountQuery: Query? = null
    private var commentsQuery: Query? = null
    private var commentCountQuery: Query? = null
    private var blockedUsersQuery: Query? = null
    private var commentsPageQuery: Query? = null

    val helper: EventHelper = EventHelper()
    /**
     * Highest apiCallVersion seen so far. It starts at 0, so only positive versions are ever
     * reported. It is not reset between channels.
     */
    private var maxApiVersion = 0
    /**
     * Set from the fetched live video only when the response carries a value; otherwise the
     * previous value stays.
     */
    var reservationEnabled = false
    private var blockedUsersListener: ChildEventListener? = null
    private var apiVersionListener: ValueEventListener? = null
    private var productsListener: ValueEventListener? = null
    private var viewCountListener: ValueEventListener? = null
    private var commentCountListener: ValueEventListener? = null
    private var commentsPageListener: ValueEventListener? = null
    private var commentsListener: ValueEventListener? = null
    private var blinkAnimator: ObjectAnimator? = null
    /**
     * Paging cursor for comments: the key of the oldest comment shown so far. An empty string
     * means no cursor yet, and the comment listeners then take the first key they read.
     */
    var lastCommentKey = ""

    fun bindFragment(fragment: BlynkAudienceLiveVideoFragment) {

    }

    /**
     * Wraps the seven callbacks into an Agora event handler that the caller registers with its
     * RtcEngine.
     */
    fun createRtcEventHandler(
        onSetupRemoteVideo: (remoteUid: Int) -> Unit,
        onRemoteUserLeft: (uid: Int, reason: Int) -> Unit,
        onLeaveChannel: (IRtcEngineEventHandler.RtcStats) -> Unit,
        onRemoteUserVideoMuted: (uid: Int, muted: Boolean) -> Unit,
        onRejoinSuccess: (uid: Int, elapsed: Int) -> Unit,
        onNetworkQualityStatus: (uid: Int, newQuality: Int) -> Unit,
        onRemoteVideoChangedStatus: (uid: Int, state: Int) -> Unit
    ): IRtcEngineEventHandler {
        // The handler's constructor takes the callbacks in a different order from this method's
        // parameters. Four of them share the (Int, Int) -> Unit type, so swapping any two of those
        // would still compile and silently route events to the wrong callback.
        return RtcEventHandler(
            onSetupRemoteVideo,
            onRemoteUserLeft,
            onRemoteUserVideoMuted,
            onLeaveChannel,
            this,
            onNetworkQualityStatus,
            onRejoinSuccess,
            onRemoteVideoChangedStatus
        )
    }

    // -------------------- Live Video Info -------------------- //

    fun fetchAudienceLiveVideo(
        onAudienceLiveVideoSuccess: (AudienceLiveVideoResponse) -> Unit,
        errorBlock: (Throwable) -> Unit
    ) {
        // Without a connection errorBlock runs at once and no request is made.
        if (app.hasInternet()) {
            try {
                // The first lambda receives request failures; the trailing lambda receives the
                // parsed response, which is adjusted in place before onAudienceLiveVideoSuccess
                // sees it.
                repository.api().fetchAudienceLiveVideo({ errorBlock(it) }) {
                    it.data?.reservationEnable?.let { enable ->
                        reservationEnabled = enable
                    }
                    // When both the session-wide reservation switch and this video's flag are on,
                    // the campaign id is rewritten so that items added to the cart are tagged with
                    // the reservation campaign instead.
                    if (CheckoutSession.common_reservation_enable && reservationEnabled) {
                        it.data?.liveVideo?.campaignId =
                            it.data?.liveVideo?.campaignId?.replace(
                                "blynk_mobile_live_video",
                                "blynk_mobile_reservation_live_video"
                            )
                    }
                    // Variant quantities are normalised so that stock checks elsewhere do not
                    // block sellable items. A variant without inventory management gets
                    // AppConfig.MAX_CART_QUANTITY. A managed variant whose policy is "continue"
                    // (selling on past zero) with quantity 0 or less, for example -3, is also
                    // raised to that maximum. Any other managed variant keeps its quantity.
                    it.data?.products?.let { products ->
                        for (prod in products) {
                            // A null product or variant list throws here, which is caught below
                            // and logged; in that case onAudienceLiveVideoSuccess is not reached
                            // from this pass.
                            for (variant in prod!!.variants!!) {
                                if (variant!!.inventoryManagement != null) {
                                    if (variant.inventoryManagement.equals("shopify") && variant.inventoryPolicy.equals(
                                            "continue"
                                        )
                                    ) {
                                        if (variant.inventoryQuantity!! <= 0) {
                                            variant.inventoryQuantity = AppConfig.MAX_CART_QUANTITY
                                        }
                                    }
                                } else {
                                    variant.inventoryQuantity = AppConfig.MAX_CART_QUANTITY
                                }
                            }
                        }
                    }
                    onAudienceLiveVideoSuccess(it)
                }
            } catch (e: Exception) {
                app.logException(e, true)
            }
        } else errorBlock(Throwable("NO INTERNET CONNECTION"))
    }

    // -------------------- Blocked Users -------------------- //

    fun observeBlockedUsers(
        onBlockUserMail: (blockUsermail: Boolean) -> Unit
    ) {
        try {
            // The listener watches every child under blocked_users/live_video/<APP_ID>/email_id,
            // one event per child.
            val liveVideoRef = firebaseDatabase.reference.child("blocked_users")
                .child("live_video")
                .child(AppConfig.APP_ID)
                .child("email_id")

            // Each added, changed or removed child is read as a map. For an added or changed child
            // the callback reports whether the current user's email is one of its values. A
            // removed child blocks nobody, so it reports false.
            blockedUsersListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    try {
                        // A child whose value is not a map fails the cast or the null check; the
                        // exception is logged and the callback is not invoked for that child.
                        val mail = dataSnapshot.value as Map<String, String>?
                        var blockUsermail = false
                        if (mail!!.containsValue(UserSession.getCurrentUser().email)) {
                            blockUsermail = true
                        }
                        onBlockUserMail(blockUsermail)
                    } catch (e: Exception) {
                        app.logException(e, true)
                    }
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
                    try {
                        val mail = dataSnapshot.value as Map<String, String>?
                        var blockUsermail = false
                        if (mail!!.containsValue(UserSession.getCurrentUser().email)) {
                            blockUsermail = true
                        }
                        onBlockUserMail(blockUsermail)
                    } catch (e: Exception) {
                        app.logException(e, true)
                    }
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    try {
                        val mail = dataSnapshot.value as Map<String, String>?
                        if (mail != null) onBlockUserMail(false)
                    } catch (e: Exception) {
                        app.logException(e, true)
                    }
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                override fun onCancelled(databaseError: DatabaseError) {}
            }

            // The query is stored before attaching so removeAllListeners can detach this listener
            // later.
            blockedUsersQuery = liveVideoRef
            liveVideoRef.addChildEventListener(blockedUsersListener!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ---------------- Product ----------------//

    fun observeViewCount(
        channelId: String,
        onViewCounts: (viewCount: String?) -> Unit
    ) {
        try {
            // The flag chooses which counter node is shown: real_time_viewer_count when the
            // real-time count is enabled, otherwise viewer_count. Both sit under
            // live_video_chats/<APP_ID>/<channelId>.
            viewCountQuery =
                if (CheckoutSession.liveVideoRealTimeViewerCountEnabled)
                    firebaseDatabase.reference.child("live_video_chats").child(AppConfig.APP_ID)
                    .child(channelId).child("real_time_viewer_count")
                else
                    firebaseDatabase.reference.child("live_video_chats").child(AppConfig.APP_ID)
                    .child(channelId).child("viewer_count")
            viewCountListener = viewCountQuery!!.addValueEventListener(ViewCountListener(onViewCounts))
        } catch (e: Exception) {
            app.logException(e, true)
        }
    }

    /**
     * The count is the number of children of the whole comments node, so it includes every
     * comment, not only the 15 that observeLatestComments shows.
     */
    fun observeCommentCount(channelId: String, onChatCount: (chatcount: Int) -> Unit) {
        commentCountQuery =
            firebaseDatabase.reference.child("live_video_chats").child(AppConfig.APP_ID)
                .child(channelId).child("comments")
        commentCountListener = commentCountQuery!!.addValueEventListener(
            ChatCountListener(onChatCount)
        )
    }

    /**
     * productsItem is the list captured now; each later Firebase change merges live inventory into
     * these same Product objects and hands them to onUpdateProduct.
     */
    fun observeProducts(
        channelId: String,
        productsItem: List<Product>,
        onUpdateProduct: (products: List<Product>) -> Unit
    ) {
        val liveVideoProductInfo: Query =
            firebaseDatabase.reference.child("live_video_info").child(AppConfig.APP_ID)
                .child(channelId).child("products")
        productsQuery = liveVideoProductInfo
        productsListener = productsQuery!!.addValueEventListener(
            ProductsListener(productsItem, this, onUpdateProduct)
        )
    }

    /**
     * Reports apiCallVersion only when it rises above every version seen before. For example,
     * values 3, 2, 5 arrive: the callback fires with 3, skips 2, then fires with 5.
     */
    fun observeApiVersion(
        channelId: String,
        onRunTimeProductCount: (version: Int) -> Unit
    ) {
        val liveVideoProductApiVersion: Query =
            firebaseDatabase.reference.child("live_video_info").child(AppConfig.APP_ID)
                .child(channelId).child("apiCallVersion")
        apiVersionQuery = liveVideoProductApiVersion
        apiVersionListener = apiVersionQuery!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    if (snapshot.value != null) {
                        // A non-integer value makes getValue throw; it is logged and maxApiVersion
                        // stays unchanged.
                        val newMaxApiVersion: Int = snapshot.getValue(Int::class.java)!!
                        if (newMaxApiVersion > maxApiVersion) {
                            maxApiVersion = newMaxApiVersion
                            onRunTimeProductCount(maxApiVersion)
                        }
                    }
                } catch (e: Exception) {
                    app.logException(e, true)
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    fun observeLatestComments(channelId: String, onFetchChat: (userComments: java.util.ArrayList<VideoChatMessage>) -> Unit) {
        // Only the newest 15 comments are observed, so each change delivers that window again in
        // full rather than a single new comment.
        val liveVideoChatRef =
            firebaseDatabase.reference.child("live_video_chats").child(AppConfig.APP_ID)
                .child(channelId).child("comments")
                .limitToLast(15)
        commentsQuery = liveVideoChatRef
        commentsListener = commentsQuery!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                try {
                    val userComments = java.util.ArrayList<VideoChatMessage>()
                    // Until an older page is requested, the cursor is reset on every delivery of
                    // the latest window. Because children arrive in ascending key order, it ends up
                    // as the oldest key of the latest delivery. After that only loadOlderComments
                    // moves it.
                    if (commentsPageListener == null) lastCommentKey = ""
                    val commentIterator = dataSnapshot.children.iterator()
                    while (commentIterator.hasNext()) {
                        val comment = commentIterator.next()
                        // A comment that cannot be mapped to VideoChatMessage throws, and the
                        // whole delivery is logged and dropped rather than shown in part.
                        userComments.add(comment.getValue(VideoChatMessage::class.java)!!)

                        // Setting last_comment value of "live_video_chats" only for first time
                        if (lastCommentKey.isEmpty()) {
                            lastCommentKey = comment.key!!
                        }
                    }
                    // onFetchChat receives the complete latest window each time, in ascending key
                    // order.
                    onFetchChat(userComments)
                } catch (e: Exception) {
                    app.logException(e, true)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    /**
     * Fetches the 15 comments ending at lastCommentKey, inclusive. Keys come from push() in
     * sendComment, which are ordered by creation time, so orderByKey pages backwards in time.
     */
    fun loadOlderComments(channelId: String, onScrollFetchChat: (userComments: java.util.ArrayList<VideoChatMessage>) -> Unit) {
        try {
            val liveVideoChatRef =
                firebaseDatabase.reference.child("live_video_chats").child(AppConfig.APP_ID)
                    .child(channelId).child("comments").orderByKey().endAt(lastCommentKey)
                    .limitToLast(15)
            // Each call attaches a new listener and first removes the one of the previous page, so
            // only the newest page stays observed.
            if (commentsPageListener != null) commentsPageQuery!!.removeEventListener(commentsPageListener!!)
            // Stored so the next page request and removeAllListeners can detach this listener.
            commentsPageQuery = liveVideoChatRef
            commentsPageListener = liveVideoChatRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // The cursor is cleared so the first, oldest key of this page becomes the next
                    // cursor. For example, a page with keys k3..k17 moves the cursor from k17 to
                    // k3.
                    lastCommentKey = ""
                    val userComments = java.util.ArrayList<VideoChatMessage>()
                    val commentIterator = dataSnapshot.children.iterator()
                    while (commentIterator.hasNext()) {
                        val comment = commentIterator.next()
                        userComments.add(comment.getValue(VideoChatMessage::class.java)!!)

                        // Setting last_comment value of "chats" only for first time
                        if (lastCommentKey.isEmpty()) {
                            lastCommentKey = comment.key!!
                        }
                    }
                    // endAt is inclusive, so the last item is the comment at the previous cursor,
                    // which is already shown; it is dropped. A page holding only that comment
                    // therefore delivers an empty list, and an empty page does not invoke the
                    // callback.
                    if (userComments.size > 0) {
                        userComments.removeAt(userComments.size - 1)
                        onScrollFetchChat(userComments)
                        userComments.clear()
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
        } catch (e: Exception) {
            app.logException(e, true)
        }
    }

    /**
     * Detaches every listener that was attached. The fields are not cleared, so the queries keep
     * their references after this call.
     */
    fun removeAllListeners() {
        try {
            if (blockedUsersListener != null) blockedUsersQuery!!.removeEventListener(blockedUsersListener!!)
            if (apiVersionListener != null) apiVersionQuery!!.removeEventListener(apiVersionListener!!)
            if (productsListener != null) productsQuery!!.removeEventListener(productsListener!!)
            if (viewCountListener != null) viewCountQuery!!.removeEventListener(viewCountListener!!)
            if (commentCountListener != null) commentCountQuery!!.removeEventListener(
                commentCountListener!!
            )
            if (commentsPageListener != null) commentsPageQuery!!.removeEventListener(
                commentsPageListener!!
            )
            if (commentsListener != null) commentsQuery!!.removeEventListener(commentsListener!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Writes the current user's email and name under viewers/<key>, where the key is the user id
     * converted by ColorUtils.toFirebaseKey so it is valid as a Firebase path segment. Writing
     * again for the same user overwrites the same entry instead of adding one.
     */
    fun addViewer(channelId: String) {
        try {
            val liveVideoRef = firebaseDatabase.reference
            val viewer = ViewerInfo()
            viewer.email = UserSession.getCurrentUser().email
            viewer.name = UserSession.getCurrentUser().name
            liveVideoRef.child("live_video_chats").child(AppConfig.APP_ID).child(channelId)
                .child("viewers").child(ColorUtils.toFirebaseKey(UserSession.getCurrentUser().id))
                .setValue(viewer)

            // The viewer is also listed under "real_time_viewers" when the real-time viewer count is enabled.
            if (CheckoutSession.liveVideoRealTimeViewerCountEnabled) {
                liveVideoRef.child("live_video_chats").child(AppConfig.APP_ID).child(channelId)
                    .child("real_time_viewers").child(ColorUtils.toFirebaseKey(UserSession.getCurrentUser().id))
                    .setValue(viewer)
            }
        } catch (e: Exception) {
            app.logException(e, true)
        }
    }

    /**
     * Uses the same key as addViewer. The removal runs whether or not the real-time flag is on,
     * and the "viewers" entry written by addViewer is left in place.
     */
    fun removeViewer(channelId: String) {
        try {
            val liveVideoRef = firebaseDatabase.reference
            // Removes the viewer from "real_time_viewers" when the user leaves the live video.
            liveVideoRef.child("live_video_chats").child(AppConfig.APP_ID).child(channelId)
                .child("real_time_viewers").child(ColorUtils.toFirebaseKey(UserSession.getCurrentUser().id))
                .removeValue()
        } catch (e: Exception) {
            app.logException(e, true)
        }
    }

    fun sendComment(
        channelId: String,
        videoChat: VideoChatMessage
    ) {
        try {
            val liveVideoReference = firebaseDatabase.reference
            val chatRef =
                liveVideoReference.child("live_video_chats").child(AppConfig.APP_ID).child(channelId)
                    .child("comments")
            // push() creates a new unique child key, so each call adds a comment and never
            // overwrites one. The write is not awaited, so a failed write is not reported to the
            // caller.
            val newChildRef = chatRef.push()
            newChildRef.setValue(videoChat)
        } catch (e: Exception) {
            app.logException(e, true)
        }
    }

    /**
     * Mutates the given product in place and returns that same instance. Ids are compared after
     * ColorUtils.normalizeId and without regard to case. If several Firebase variants match, the
     * last one in the list wins. A null inventory_quantity throws and is logged, leaving the
     * updates made before it in place.
     */
    fun mergeVariantInventory(
        product: Product,
        firebaseVariants: ArrayList<FirebaseVariant>
    ): Product {
        try {
            // A product with variants updates each matching variant's quantity and prices. A
            // product with no variants is matched by its optionString instead, and its
            // product-level quantity and prices are updated.
            if (product.variants!!.isNotEmpty())
                for (variantProduct in product.variants!!) {
                    for (variantFirebase in firebaseVariants) {
                        if (ColorUtils.normalizeId(variantProduct!!.id)
                                .equals(ColorUtils.normalizeId(variantFirebase.id), ignoreCase = true)
                        ) {
                            variantProduct.inventoryQuantity =
                                variantFirebase.inventory_quantity!!.toInt()
                            variantProduct.price = variantFirebase.price
                            variantProduct.compareAtPrice = variantFirebase.compare_at_price
                        }
                    }
                }
            else {
                for (i in firebaseVariants.indices) {
                    // optionString is where variant id is stored
                    // Matching singular product's option string to variants of product in firebase
                    if (ColorUtils.normalizeId(product.optionString).equals(
                            ColorUtils.normalizeId(firebaseVariants[i].id), ignoreCase = true
                        )
                    ) {
                        product.availableQuantity =
                            firebaseVariants[i].inventory_quantity!!.toInt()
                        product.sellingPrice = firebaseVariants[i].price
                        product.retailPrice = firebaseVariants[i].compare_at_price
                    }
                }
            }
        } catch (e: Exception) {
            app.logException(e, true)
        }
        return product
    }

    // -------------------- Cart Functions -------------------- //
    fun addProductToCart(
        context: Context,
        selectedProduct: CartItem,
        stopVoiceOver: Boolean,
        layoutInflater: LayoutInflater,
        commonReservation: Boolean,
        onProductAddedToCart: (stopVoiceOver: Boolean) -> Unit
    ) {
        try {
            if (CartUtils.addToCart(selectedProduct,app.cartManager().getCart(),context)) {
                showAddedToCartToast(context, layoutInflater,commonReservation)
                if(CartUtils.isCartComplete(selectedProduct)){
                    onProductAddedToCart(stopVoiceOver)
                }
            }
        } catch (e: Exception) {
            app.logException(e, true)
        }
    }

    @SuppressLint("WrongConstant")
    fun startCommentBlink(viewCommentBlink: View) {
        // Made visible first, so the fade-in is seen from alpha 0.
        viewCommentBlink.visibility = View.VISIBLE
        // The view fades from 0 to 1 over 1800 ms, reverses, and repeats until the ViewModel is
        // cleared.
        val animator = ObjectAnimator.ofFloat(viewCommentBlink, "alpha", 0f, 1f)
        // Only the most recent animator is kept, and onCleared cancels that one.
        blinkAnimator = animator
        animator.duration = 1800
        animator.repeatMode = ObjectAnimator.REVERSE
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.start()
    }

    /**
     * Stops the blinking animator so it does not keep running after the ViewModel is cleared.
     */
    override fun onCleared() {
        blinkAnimator?.cancel()
    }

    /**
     * Color.parseColor throws on a colour string it cannot parse; that is logged and the view
     * keeps its old background.
     */
    fun applyAccentBackground(view: View) {
        try {
            val drawable = GradientDrawable()
            drawable.cornerRadius = 10f
            drawable.setColor(Color.parseColor(AppConfig.ACCENT_COLOR))
            view.background = drawable
        } catch (e: Exception) {
            app.logException(e, true)
        }
    }

    fun showAddedToCartToast(context: Context, layoutInflater: LayoutInflater,commonReservation:Boolean) {
        try {
            // Inflated with no parent, since the layout becomes the toast's own view.
            val layout =
                layoutInflater.inflate(R.layout.custom_toast_lottie, null)

            // The reserved-cart text is used only when both the session reservation switch and the
            // caller's commonReservation flag are on; otherwise the plain added-to-cart text is
            // shown. Each label key is passed to TranslationUtils together with a resource string.
            if (CheckoutSession.common_reservation_enable && commonReservation)
                layout.findViewById<TextView>(R.id.textView)
                    ?.setText(TranslationUtils.getTranslation(BlynkLabelKeys.Strings.reservationAddedToCart(),context.getString(R.string.blynk_label_reservation_added_to_your_reserved_cart))) else{
                layout.findViewById<TextView>(R.id.textView)
                    ?.setText(TranslationUtils.getTranslation(BlynkLabelKeys.Strings.addedToCart(),context.getString(R.string.str_livevideo_added_to_cart)))
            }

            val lottieAnimationView =
                layout.findViewById<LottieAnimationView>(R.id.lottieAnimationView)
            // The animation file is read from the app's assets by name.
            lottieAnimationView.setAnimation("done_green.json") // your animation file in assets

            val toast = Toast(context)
            toast.setDuration(Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.setView(layout)
            toast.show()
        } catch (e: Exception) {
            app.logException(e, true)
        }
    }

    /**
     * Builds a fresh CartItem from the product and, when the product has variants, the variant
     * whose title equals optionTitle. Along the way it reports price text through onDisplayPrice
     * and button state through onShowButtonWithReservation, then returns the item. Any exception
     * is logged and the partly filled item is still returned.
     */
    fun buildCartItem(
        optionTitle: String,
        productItem: Product,
        campaignId: String,
        customReservationResponse: ReservationResponse2,
        commonReservation: Boolean,
        onUpdateProductImage: (productUrl: String) -> Unit,
        onDisplayPrice: (dynamicTextWithDiscountPercent: String, strikethroughPrice: String, discountPercent: String) -> Unit,
        onShowButtonWithReservation: (addToCart: Boolean, soldOut: Boolean,
                                      inCart: Boolean, addReservation: Boolean,
                                      viewReservation: Boolean, reserved: Boolean, ignoreReservation: Boolean) -> Unit
    ): CartItem {
        try {
            var discountedPrice = 0f
            var retailPrice = 0f
            var discountPercent = 0f

            cartItem = CartItem()
            cartItem.name = productItem.title
            cartItem.productID = productItem.id.toString()
            if (productItem.image != null)
                cartItem.imageUrl = productItem.image!!.src!!
            cartItem.vendor = productItem.vendor

            // A new CartItem may or may not start with attributes, so the JSON object is created
            // here before campaign_id is put into it.
            if (cartItem.customAttributes == null) {
                cartItem.customAttributes = JSONObject()
            }
            if (campaignId.isNotEmpty()) cartItem.customAttributes?.put("campaign_id", campaignId)
            // Products without variants are described by their own fields: optionString,
            // optionTitle, sku and prices.
            if (productItem.variants!!.isEmpty()) {
                cartItem.optionString = productItem.optionString
                cartItem.optionTitle = productItem.optionTitle
                cartItem.sku = productItem.sku
                cartItem.availableQuantity = productItem.availableQuantity
                cartItem.quantity = 1
                cartItem.barcode = productItem.barcode
                // Null retail or selling prices throw here; that is caught below, so neither
                // callback runs for this product.
                cartItem.retailPrice = productItem.retailPrice!!.toFloat()
                cartItem.sellingPrice = productItem.sellingPrice!!.toFloat()
                cartItem.handle = productItem.handle
                retailPrice = cartItem.retailPrice!!
                discountedPrice = cartItem.sellingPrice!!
                // A discount is shown only when the retail price is positive and above the selling
                // price. For example, retail 50 and selling 40 give (50 - 40) / 50 * 100 = 20
                // percent, and all three strings are sent. Retail 0, or 30 against a selling price
                // of 40, shows only the selling price.
                if (retailPrice == discountedPrice || retailPrice == 0f || retailPrice < discountedPrice) {
                    val priceFormatted = CurrencyFormatter.getFormattedCurrency(discountedPrice)
                    onDisplayPrice(priceFormatted,"","")
                } else {
                    discountPercent =
                        ((retailPrice - discountedPrice) / retailPrice * 100).toFloat()
                    if (discountPercent > 0) {
                        val discountedPriceFormatted = CurrencyFormatter.getFormattedCurrency(discountedPrice)
                        val retailPriceFormatted = CurrencyFormatter.getFormattedCurrency(retailPrice)
                        val discountPercentFormatted = CurrencyFormatter.getFormattedDiscount(discountPercent)

                        onDisplayPrice(discountedPriceFormatted, retailPriceFormatted, discountPercentFormatted)
                    } else {
                        val discountedPriceFormatted = CurrencyFormatter.getFormattedCurrency(discountedPrice)
                        onDisplayPrice(discountedPriceFormatted,"","")
                    }
                }

                // In reservation mode the reservation response decides the button: if its
                // productId contains this product id and its variantTitle contains optionTitle,
                // viewReservation is set; otherwise addReservation is set. Stock and cart state
                // are not checked in this mode.
                if (CheckoutSession.common_reservation_enable && commonReservation) {
                    if (customReservationResponse.productId.contains(cartItem.productID) && customReservationResponse.variantTitle.contains(
                            optionTitle
                        )
                    ) {
                        onShowButtonWithReservation(
                            false,
                            false,
                            false,
                            false,
                            true,
                            false,
                            false
                        )
                    } else {
                        onShowButtonWithReservation(
                            false,
                            false,
                            false,
                            true,
                            false,
                            false,
                            false
                        )
                    }
                } else {
                    // The flags are positional, in the callback's order: addToCart, soldOut,
                    // inCart, addReservation, viewReservation, reserved, ignoreReservation. Here
                    // isCartComplete sets inCart, a quantity of 0 or less sets soldOut, and
                    // otherwise addToCart is set.
                    if (CartUtils.isCartComplete(cartItem)) {
                        onShowButtonWithReservation(false, false, true, false,false,false,false)
                    } else if (cartItem.availableQuantity!! <= 0) {
                        onShowButtonWithReservation(false,true,false,false,false,false,false)
                    } else onShowButtonWithReservation(true,false,false,false,false,false,false)
                }
            } else {
                cartItem.handle = productItem.handle
                // Titles are compared exactly. Each variant before the match triggers the
                // not-matched callback below, so the button callback can fire several times and
                // the last call decides. For example, with variants S, M, L and optionTitle M: S
                // reports the not-matched state, then M fills the item, reports its state and ends
                // the loop. If nothing matches, every variant reports and the item keeps only the
                // product-level fields.
                for (variantProd in productItem.variants!!) {
                    if (optionTitle == variantProd!!.title!!) {
                        cartItem.optionString = variantProd.id
                        cartItem.productID = variantProd.productId
                        cartItem.optionTitle = variantProd.title
                        cartItem.sku = variantProd.sku
                        cartItem.availableQuantity = variantProd.inventoryQuantity
                        cartItem.quantity = 1
                        cartItem.barcode = variantProd.barcode
                        cartItem.setAdmin_graphql_api_id(variantProd.adminGraphqlId)
                        // Without compareAtPrice the item's retailPrice is left unset, and the
                        // price display below treats the retail price as 0.
                        if (variantProd.compareAtPrice != null) cartItem.retailPrice =
                            variantProd.compareAtPrice!!.toFloat()
                        cartItem.sellingPrice = variantProd.price!!.toFloat()
                        try {
                            // Image ids are compared as strings with the variant's imageId. On a
                            // match imageUrl takes the image's src even when it is null, while
                            // onUpdateProductImage is called only for a non-null src.
                            for (p in productItem.images!!) {
                                try {
                                    val imageId = p!!.id.toString()
                                    if (imageId == variantProd.imageId) {
                                        if (p.src != null)
                                            onUpdateProductImage(p.src!!)
                                        cartItem.imageUrl = p.src
                                    }
                                } catch (e: Exception) {
                                    app.logException(e, true)
                                }
                            }
                        } catch (e: Exception) {
                            app.logException(e, true)
                        }
                        try {
                            // Same rule as the no-variant branch above, with compareAtPrice as the
                            // retail price.
                            retailPrice =
                                if (variantProd.compareAtPrice != null) variantProd.compareAtPrice!!.toFloat() else 0f
                            discountedPrice = variantProd.price!!.toFloat()
                            if (retailPrice == discountedPrice || retailPrice == 0f || retailPrice < discountedPrice) {
                                val priceFormatted = CurrencyFormatter.getFormattedCurrency(discountedPrice)
                                onDisplayPrice(priceFormatted,"","")
                            } else {
                                discountPercent =
                                    ((retailPrice - discountedPrice) / retailPrice * 100).toFloat()
                                if (discountPercent > 0) {
                                    val discountedPriceFormatted = CurrencyFormatter.getFormattedCurrency(discountedPrice)
                                    val retailPriceFormatted = CurrencyFormatter.getFormattedCurrency(retailPrice)
                                    val discountPercentFormatted = CurrencyFormatter.getFormattedDiscount(discountPercent)

                                    onDisplayPrice(discountedPriceFormatted, retailPriceFormatted, discountPercentFormatted)
                                } else {
                                    val discountedPriceFormatted = CurrencyFormatter.getFormattedCurrency(discountedPrice)
                                    onDisplayPrice(discountedPriceFormatted,"","")
                                }
                            }
                        } catch (e: Exception) {
                            app.logException(e, true)
                        }

                        if (CheckoutSession.common_reservation_enable && commonReservation) {
                            if (customReservationResponse.productId.contains(cartItem.productID) && customReservationResponse.variantTitle.contains(
                                    optionTitle
                                )
                            ) {
                                onShowButtonWithReservation(
                                    false,
                                    false,
                                    false,
                                    false,
                                    true,
                                    false,
                                    false
                                )
                            } else {
                                onShowButtonWithReservation(
                                    false,
                                    false,
                                    false,
                                    true,
                                    false,
                                    false,
                                    false
                                )
                            }
                        } else {
                            if (CartUtils.isCartComplete(cartItem)) {
                                onShowButtonWithReservation(false, false, true, false,false,false,false)
                            } else if (cartItem.availableQuantity!! <= 0) {
                                onShowButtonWithReservation(false,true,false,false,false,false,false)
                            } else onShowButtonWithReservation(true,false,false,false,false,false,false)
                        }
                        // Stops at the first variant whose title matches, so later variants with
                        // the same title are ignored.
                        break
                    } else if (CheckoutSession.common_reservation_enable && commonReservation) {
                        onShowButtonWithReservation(false, false, false, false, false, false,true)
                    } else {
                        onShowButtonWithReservation(false, false, false, true, false, false, false)
                    }
                }
            }
        } catch (e: Exception) {
            app.logException(e, true)
        }
        return cartItem
    }

    // -------------------- RTC -------------------- //


    fun createVideoSurface(uid: Int, isLocal: Boolean, engine: RtcEngine?): SurfaceView {
        // The view is created from the application context obtained through FacebookSdk, not from
        // an activity.
        val surface = RtcEngine.CreateRendererView(FacebookSdk.getApplicationContext())
        // The local canvas is bound with uid 0 and a remote one with the given uid. With a null
        // engine the surface is returned without being bound.
        if (isLocal) {
            engine?.setupLocalVideo(VideoCanvas(surface, 1, 0))
        } else {
            engine?.setupRemoteVideo(VideoCanvas(surface, 1, uid))
        }
        return surface
    }

    // Forwards Agora engine events to the screen's callbacks.
    private class RtcEventHandler(
        private val onSetupRemoteVideo: (Int) -> Unit,
        private val onRemoteUserLeft: (Int, Int) -> Unit,
        private val onRemoteUserVideoMuted: (Int, Boolean) -> Unit,
        private val onLeaveChannel: (IRtcEngineEventHandler.RtcStats) -> Unit,
        viewModel: LiveVideoViewModel,
        private val onNetworkQualityStatus: (Int, Int) -> Unit,
        private val onRejoinSuccess: (Int, Int) -> Unit,
        private val onRemoteVideoChangedStatus: (Int, Int) -> Unit
    ) : IRtcEngineEventHandler() {

        /**
         * The elapsed time is not forwarded; only the uid of the user who joined is passed on.
         */
        override fun onUserJoined(uid: Int, elapsed: Int) {
            onSetupRemoteVideo(uid)
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            onRemoteUserLeft(uid, reason)
        }

        override fun onUserMuteVideo(uid: Int, muted: Boolean) {
            onRemoteUserVideoMuted(uid, muted)
        }

        override fun onLeaveChannel(stats: RtcStats) {
            onLeaveChannel.invoke(stats)
        }

        override fun onRejoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            onRejoinSuccess(uid, elapsed)
        }

        /**
         * Only the receive quality is passed on; the transmit quality is dropped.
         */
        override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
            onNetworkQualityStatus(uid, rxQuality)
        }

        /**
         * Only the uid and the new state are forwarded; the reason and elapsed values are dropped.
         */
        override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            onRemoteVideoChangedStatus(uid, state)
        }
    }

    // Applies the live inventory and prices from Firebase to the shown products.
    private class ProductsListener(
        private val productsItem: List<Product>,
        private val viewModel: LiveVideoViewModel,
        private val onUpdateProduct: (products: List<Product>) -> Unit
    ) : ValueEventListener {

        override fun onDataChange(snapshot: DataSnapshot) {
            try {
                val firebaseVariants = ArrayList<FirebaseVariant>()
                // Variants of every product in the snapshot are gathered into one flat list, so
                // matching in mergeVariantInventory uses ids alone and ignores which product node
                // a variant came from. Variants that map to null are skipped.
                for (productSnapshot in snapshot.children) {
                    for (variantSnapshot in productSnapshot.child("variants").children) {
                        variantSnapshot.getValue(FirebaseVariant::class.java)?.let { firebaseVariants.add(it) }
                    }
                }
                // map yields the same Product instances that mergeVariantInventory mutated, so the
                // list captured in observeProducts also holds the latest values.
                val updatedProducts = productsItem.map { viewModel.mergeVariantInventory(it, firebaseVariants) }
                onUpdateProduct(updatedProducts)
            } catch (e: Exception) {
                app.logException(e, true)
            }
        }

        override fun onCancelled(error: DatabaseError) {}
    }

    private class ViewCountListener(
        private val onViewCounts: (viewCount: String?) -> Unit
    ) : ValueEventListener {

        /**
         * The raw value is turned into a string, and a missing node gives null.
         */
        override fun onDataChange(snapshot: DataSnapshot) {
            try {
                onViewCounts(snapshot.value?.toString())
            } catch (e: Exception) {
                app.logException(e, true)
            }
        }

        override fun onCancelled(error: DatabaseError) {}
    }

    private class ChatCountListener(
        private val onChatCount: (chatcount: Int) -> Unit
    ) : ValueEventListener {

        /**
         * childrenCount is a Long; toInt keeps the Int the callback expects.
         */
        override fun onDataChange(snapshot: DataSnapshot) {
            try {
                onChatCount(snapshot.childrenCount.toInt())
            } catch (e: Exception) {
                app.logException(e, true)
            }
        }

        override fun onCancelled(error: DatabaseError) {}
    }
}

/*
 * Robolectric tests for LiveVideoViewModel against the stub server and the in-memory Firebase
 * tree. They cover the live-video fetch and its campaign and stock rewrites, comment counting and
 * paging, viewers, merging product variants, API version updates, blocked users, building cart
 * items, routing RTC events and two view helpers. FirebaseDatabase is one shared instance, so each
 * test instance writes under a channel name made from System.nanoTime to keep its chat and info
 * paths apart from other tests. restore() puts back the three global settings captured when the
 * instance is built. read() takes a one-off value by attaching a listener and detaching it at
 * once.
 */
package com.qualaro.robin.kotlin.livevideo.viewmodel

import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.view.LayoutInflater
import android.view.View
import app.config.*
import com.google.firebase.database.*
import com.qualaro.robin.*
import com.qualaro.robin.kotlin.data.factory.ViewModelFactory
import com.qualaro.robin.kotlin.livevideo.data.model.reservation.ReservationResponse2
import com.qualaro.robin.kotlin.livevideo.data.model.response.AudienceLiveVideoResponse.Data
import com.qualaro.robin.kotlin.livevideo.data.model.response.Product
import com.qualaro.robin.kotlin.network.ApiClient.gson
import com.qualaro.robin.storage.CartUtils.isCartComplete
import com.qualaro.utils.ColorUtils.toFirebaseKey
import com.qualaro.utils.CurrencyFormatter.getFormattedCurrency as cur
import io.agora.rtc.IRtcEngineEventHandler.RtcStats
import io.agora.rtc.RtcEngine
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveVideoViewModelTest : StubServerTest() {
    private val ctx = RuntimeEnvironment.getApplication()
    private val saved = Triple(CheckoutSession.common_reservation_enable, CheckoutSession.liveVideoRealTimeViewerCountEnabled, AppConfig.ACCENT_COLOR)
    private val vm = ViewModelFactory(ctx).create(LiveVideoViewModel::class.java)
    private val ch = "c" + System.nanoTime()
    private val db = FirebaseDatabase.getInstance().reference
    private val chat = db.child("live_video_chats/${AppConfig.APP_ID}/$ch")
    private val info = db.child("live_video_info/${AppConfig.APP_ID}/$ch")

    @After fun restore() {
        CheckoutSession.common_reservation_enable = saved.first
        CheckoutSession.liveVideoRealTimeViewerCountEnabled = saved.second
        AppConfig.ACCENT_COLOR = saved.third
    }

    /**
     * The value is set before return only if the first onDataChange runs inside
     * addValueEventListener, as MemoryTree.attach delivers it before returning.
     */
    private fun DatabaseReference.read(): Any? {
        var v: Any? = null
        val l = object : ValueEventListener { override fun onDataChange(s: DataSnapshot) { v = s.value }; override fun onCancelled(e: DatabaseError) {} }
        addValueEventListener(l); removeEventListener(l)
        return v
    }

    @Test fun fetchRewritesTheCampaignOnlyWithBothSwitchesAndAppliesStockRules() {
        var d: Data? = null
        // The error block rethrows, so a failed fetch fails the test instead of waiting.
        vm.fetchAudienceLiveVideo({ d = it.data }) { throw it }
        waitFor { d != null }
        assertEquals(listOf("Summer Linen Live", "blynk_mobile_live_video_12"), d!!.liveVideo!!.run { listOf(title, campaignId) })
        val max = AppConfig.MAX_CART_QUANTITY
        // Lists the inventory of every variant of every product in order. Entries 5 and 7 are
        // expected to be AppConfig.MAX_CART_QUANTITY, and two others are 0.
        assertEquals(listOf(5, 0, 3, 4, max, 0, max), d!!.products!!.flatMap { it!!.variants!! }.map { it!!.inventoryQuantity })
        // With common_reservation_enable on, the campaign id gains "reservation_" after
        // "blynk_mobile_".
        CheckoutSession.common_reservation_enable = true
        d = null
        vm.fetchAudienceLiveVideo({ d = it.data }) { throw it }
        waitFor { d != null }
        assertEquals("blynk_mobile_reservation_live_video_12", d!!.liveVideo!!.campaignId)
    }

    @Test fun offlineFetchCallsOnlyErrorBlock() {
        // With no active network, only the error block must run. The sleep and idle give a late
        // success callback the chance to appear.
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val calls = mutableListOf<String?>()
        vm.fetchAudienceLiveVideo({ calls += "ok" }) { calls += it.message }
        Thread.sleep(300)
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("NO INTERNET CONNECTION"), calls)
    }

    @Test fun commentsAreSentCountedAndPagedByKey() {
        val counts = mutableListOf<Int>()
        vm.observeCommentCount(ch) { counts += it }
        (1..40).forEach { vm.sendComment(ch, VideoChatMessage().apply { name = "ana"; message = "m$it" }) }
        // The count is reported once on observe (0) and once after each of the 40 sends, giving 41
        // values.
        assertEquals((0..40).toList(), counts)
        // Push ids start with the time and use characters in ASCII order, so sorting the keys as
        // strings gives send order: keys[i] belongs to message m(i+1).
        val keys = (chat.child("comments").read() as Map<*, *>).keys.map { "$it" }.sorted()
        var page = listOf<String>()
        vm.observeLatestComments(ch) { page = it.map { m -> "${m.name} ${m.message}" } }
        // The latest page holds the last 15 messages, m26 to m40, and the paging key becomes
        // keys[25], the key of m26.
        assertEquals((26..40).map { "ana m$it" } + keys[25], page + vm.lastCommentKey)
        vm.loadOlderComments(ch) { page = it.map { m -> m.message } }
        // The older page gives m12 to m25 (14 messages) and moves the key to keys[11].
        assertEquals((12..25).map { "m$it" } + keys[11], page + vm.lastCommentKey)
        vm.sendComment(ch, VideoChatMessage().apply { name = "ana"; message = "m41" })
        vm.loadOlderComments(ch) { page = it.map { m -> m.message } }
        // Sending m41 does not disturb paging: the next older page is m1 to m11, ending at
        // keys[0].
        assertEquals((1..11).map { "m$it" } + keys[0], page + vm.lastCommentKey)
        vm.removeAllListeners()
        vm.sendComment(ch, VideoChatMessage().apply { name = "ana"; message = "m42" })
        chat.child("comments/${keys[15]}/message").setValue("edited")
        // After removeAllListeners, neither m42 nor an edit to m16 reaches a callback: the page is
        // unchanged and the last count stays at 41 from m41.
        assertEquals((1..11).map { "m$it" } + keys[0] + "41", page + vm.lastCommentKey + "${counts.last()}")
    }

    @Test fun viewersAndViewCountFollowRealTimeSwitch() {
        UserSession.getCurrentUser().id = "gid://shopify/Customer/7"
        // The expected viewer entry is keyed by the Firebase form of the user id and holds the
        // email and an empty name.
        val me = mapOf(toFirebaseKey("gid://shopify/Customer/7") to mapOf("email" to "ana@example.com", "name" to ""))
        chat.setValue(mapOf("viewer_count" to 5, "real_time_viewer_count" to 3))
        val seen = mutableListOf<Any?>()
        vm.observeViewCount(ch) { seen += it }
        vm.addViewer(ch)
        val rt = chat.child("real_time_viewers")
        seen += rt.read()
        CheckoutSession.liveVideoRealTimeViewerCountEnabled = true
        vm.observeViewCount(ch) { seen += it }
        vm.addViewer(ch)
        seen += rt.read()
        vm.removeViewer(ch)
        // With the switch off, the view count is "5" and addViewer leaves real_time_viewers empty.
        // With it on, the count is "3" and addViewer writes the entry there, and removeViewer
        // clears it. The viewers path still holds the entry at the end.
        assertEquals(listOf("5", null, "3", me, null, me), seen + rt.read() + chat.child("viewers").read())
    }

    @Test fun productsMergeFirebaseVariantsByIdAndApiVersionOnlyRises() {
        // The first product has variants ending 42 and 43; the second has no variants and an
        // optionString ending AB7.
        val json = """[{"variants":[{"id":"gid://x/42"},{"id":"gid://x/43","price":"1"}]},{"variants":[],"optionString":"gid://x/AB7"}]"""
        var got = listOf<Product>()
        vm.observeProducts(ch, gson.fromJson(json, Array<Product>::class.java).toList()) { got = it }
        val v = info.child("products/p/variants")
        v.child("a").setValue(mapOf("id" to "42", "price" to "9", "compare_at_price" to "12", "inventory_quantity" to 7))
        v.child("b").setValue(mapOf("id" to "ab7", "price" to "3", "compare_at_price" to "4", "inventory_quantity" to 2))
        val all = got[0].variants!!.flatMap { listOf(it!!.inventoryQuantity, it.price, it.compareAtPrice) }
        // Firebase entry "42" updates variant 42, while variant 43 keeps price "1" and has null
        // quantity and compare-at price. Entry "ab7" matches AB7 despite the case and fills the
        // second product's own quantity, selling price and retail price.
        assertEquals(listOf(7, "9", "12", null, "1", null, 2, "3", "4"), all + got[1].run { listOf(availableQuantity, sellingPrice, retailPrice) })
        val versions = mutableListOf<Int>()
        vm.observeApiVersion(ch) { versions += it }
        listOf(3, 2, 5).forEach { info.child("apiCallVersion").setValue(it) }
        // Versions 3, 2 and 5 are written, and only rises are reported, so 2 is dropped.
        assertEquals(listOf(3, 5), versions)
    }

    @Test fun blockedUsersReportsWhetherUserEmailIsListed() {
        val got = mutableListOf<Boolean>()
        vm.observeBlockedUsers { got += it }
        val ref = db.child("blocked_users/live_video/${AppConfig.APP_ID}/email_id/$ch")
        ref.setValue(mapOf("a" to "bob@example.com", "b" to "ana@example.com"))
        ref.setValue(mapOf("a" to "bob@example.com"))
        ref.setValue(mapOf("b" to "ana@example.com"))
        ref.removeValue()
        // Only the last four values are checked, because attaching may report before the writes.
        // The user's email listed gives true, absent gives false, and a removed node gives false.
        assertEquals(listOf(true, false, true, false), got.takeLast(4))
        val heard = got.size
        vm.removeAllListeners()
        ref.setValue(mapOf("b" to "ana@example.com"))
        ref.removeValue()
        // After removeAllListeners, further writes add no callbacks.
        assertEquals(heard, got.size)
    }

    /**
     * Reads products straight from the stub server's JSON file rather than through a fetch.
     */
    private val products = gson.fromJson(File("stubs/server/live_video.json").readText(), Data::class.java).products!!
    private val out = mutableListOf<String>()

    /**
     * The reservation response lists product 101 as "Red / S". The first callback records one
     * string and the second three strings. The third records the name of whichever of its seven
     * flags is true, by position.
     */
    private fun build(title: String, p: Int, reservation: Boolean = false, product: Product = products[p]!!) = out.clear().let {
        val reserved = ReservationResponse2().apply { productId += "101"; variantTitle += "Red / S" }
        vm.buildCartItem(title, product, "camp", reserved, reservation, { out += it }, { a, b, c -> out += listOf(a, b, c) }) { a, b, c, d, e, f, g ->
            out += listOf("add", "soldOut", "inCart", "addReservation", "view", "reserved", "ignore")[listOf(a, b, c, d, e, f, g).indexOf(true)]
        }
    }

    private fun addToCart(item: CartItem): Boolean {
        var called = false
        // Reads the result only if the callback runs before addProductToCart returns.
        vm.addProductToCart(ctx, item, true, LayoutInflater.from(ctx), false) { called = it }
        return called
    }

    @Test fun buildCartItemShowsDiscountAndAddsToCart() {
        val item = build("Red / S", 0)
        // Expects the image, the price 40, the compare-at price 50, a 20% discount ((50 - 40) /
        // 50) and the "add" state.
        assertEquals(listOf("https://cdn.example.com/p101.png", cur(40f), cur(50f), "20% off", "add"), out)
        assertEquals("camp", item.customAttributes.getString("campaign_id"))
        assertTrue(addToCart(item) && isCartComplete(item))
        build("Red / S", 0)
        // Building the same variant again after adding it reports "inCart".
        assertEquals("inCart", out.last())
    }

    @Test fun buildCartItemBranches() {
        // "Red / M" cannot be added; its recorded output starts with "addReservation" and ends
        // with "soldOut".
        assertFalse(addToCart(build("Red / M", 0)))
        assertEquals(listOf("addReservation", "soldOut"), listOf(out[0], out.last()))
        build("Default Title", 2)
        // For "Default Title" on product 2, the price is 18 with empty compare-at and discount
        // texts.
        assertEquals(listOf(cur(18f), "", ""), out.subList(1, 4))
        val none = build("XL", 1)
        // "XL" matches no variant of product 1: three state callbacks all give "addReservation",
        // and the item neither adds nor counts as complete.
        assertEquals(List(3) { "addReservation" }, out)
        assertFalse(addToCart(none) || isCartComplete(none))
        CheckoutSession.common_reservation_enable = true
        build("Blue / S", 0, reservation = true)
        // In reservation mode, "Blue / S" gives "ignore" twice before ending in "addReservation",
        // while the reserved "Red / S" gives "view".
        assertEquals(listOf("ignore", "ignore", "addReservation"), listOf(out[0], out[1], out.last()))
        build("Red / S", 0, reservation = true)
        assertEquals("view", out.last())
        // A product with no variants and equal selling and retail prices still ends in
        // "addReservation".
        build("One", 0, true, gson.fromJson("""{"id":104,"variants":[],"sellingPrice":"5","retailPrice":"5"}""", Product::class.java))
        assertEquals("addReservation", out.last())
    }

    @Test fun rtcEventsReachCallbacksAndSurfacesBind() {
        val ev = mutableListOf<String>()
        fun <A, B> two(tag: String): (A, B) -> Unit = { a, b -> ev += "$tag $a $b" }
        val h = vm.createRtcEventHandler({ ev += "join $it" }, two("left"), { ev += "leave" }, two("mute"), two("rejoin"), two("net"), two("state"))
        val engine = RtcEngine.create(ctx, "app", h)
        with(engine.handler) {
            onUserJoined(7, 1); onUserOffline(7, 2); onLeaveChannel(RtcStats()); onUserMuteVideo(7, true)
            onRejoinChannelSuccess("c", 7, 3); onNetworkQuality(7, 4, 5); onRemoteVideoStateChanged(7, 6, 8, 9)
        }
        // Each callback gets the user id and one value: the offline reason 2, mute true, the
        // rejoin value 3, the network value 5 (the third argument) and the state 6. Network drops
        // 4, and state drops 8 and 9.
        assertEquals(listOf("join 7", "left 7 2", "leave", "mute 7 true", "rejoin 7 3", "net 7 5", "state 7 6"), ev)
        val surfaces = listOf(vm.createVideoSurface(5, true, engine), 0, vm.createVideoSurface(9, false, engine))
        // The local surface is bound with uid 0, not the 5 passed in, and the remote surface is
        // stored under uid 9.
        assertEquals(surfaces, listOf(engine.localCanvas.view, engine.localCanvas.uid, engine.remoteCanvases[9]!!.view))
    }

    @Test fun blinkAnimatesAlphaAndAccentBackground() {
        val v = View(ctx).apply { visibility = View.GONE }
        vm.startCommentBlink(v)
        // Blinking makes a GONE view visible with alpha starting at 0.
        assertEquals(listOf(View.VISIBLE, 0f), listOf(v.visibility, v.alpha))
        AppConfig.ACCENT_COLOR = "#123456"
        vm.applyAccentBackground(v)
        // The accent "#123456" becomes the opaque color 0xFF123456 on a GradientDrawable
        // background.
        assertEquals(0xFF123456.toInt(), (v.background as GradientDrawable).color!!.defaultColor)
    }
}

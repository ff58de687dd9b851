package core.shared.model

/** A variant's live inventory and prices under live_video_info/.../products/.../variants. */
class FirebaseVariant {
    var id: String? = null
    var price: String? = null
    var compare_at_price: String? = null
    var inventory_quantity: Long? = null
}

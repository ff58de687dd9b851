/*
 * Keeps cart and wishlist items as Gson JSON in two SQLite tables, keyed by option string and by
 * product id, so saving again replaces the row. The cart also keeps custom attributes in a
 * separate JSON column. cartItems puts those attributes back onto each item after parsing it.
 */
package com.qualaro.robin.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.config.CartItem
import com.qualaro.robin.kotlin.network.ApiClient
import org.json.JSONObject

/** The SQLite store behind the cart (one line per variant) and the wishlist (one line per product). */
class WishlistStore(context: Context) : SQLiteOpenHelper(context, "robin_store.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The primary keys make option_string and product_id unique, which lets CONFLICT_REPLACE
        // overwrite a row on a second save.
        db.execSQL("CREATE TABLE cart (option_string TEXT PRIMARY KEY, attributes TEXT, item TEXT)")
        db.execSQL("CREATE TABLE wishlist (product_id TEXT PRIMARY KEY, item TEXT)")
    }

    /**
     * The database version is 1, so this is not called.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun cartItems(): List<CartItem> =
        readableDatabase.rawQuery("SELECT item, attributes FROM cart", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                // The attributes column replaces whatever customAttributes Gson read from the item
                // JSON.
                ApiClient.gson.fromJson(it.getString(0), CartItem::class.java)
                    .apply { customAttributes = JSONObject(it.getString(1)) }
            }.toList()
        }

    fun saveCartItem(item: CartItem) {
        // Replacing by option string keeps at most one line per variant; a later save overwrites
        // that line's quantity and attributes.
        writableDatabase.insertWithOnConflict("cart", null, ContentValues().apply {
            put("option_string", item.optionString)
            put("attributes", item.customAttributes.toString())
            put("item", ApiClient.gson.toJson(item))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteCartItem(optionString: String?) = writableDatabase.delete("cart", "option_string = ?", arrayOf(optionString))

    /**
     * moveToFirst is true only when a row matched.
     */
    fun isWishlisted(productId: String?) =
        readableDatabase.rawQuery("SELECT 1 FROM wishlist WHERE product_id = ?", arrayOf(productId)).use { it.moveToFirst() }

    fun saveWishlistItem(item: CartItem) {
        writableDatabase.insertWithOnConflict("wishlist", null, ContentValues().apply {
            put("product_id", item.productID)
            put("item", ApiClient.gson.toJson(item))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteWishlistItem(productId: String?) = writableDatabase.delete("wishlist", "product_id = ?", arrayOf(productId))
}

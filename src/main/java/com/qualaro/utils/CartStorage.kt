package com.qualaro.utils

import android.content.Context
import app.config.CartItem
import com.qualaro.robin.kotlin.data.preference.PreferenceStore
import com.qualaro.robin.kotlin.network.ApiClient

/** Keeps the last product the user saved, for the app's other screens. */
object CartStorage {
    fun save(context: Context, item: CartItem) = PreferenceStore.putString("last_saved_product", ApiClient.gson.toJson(item))
}

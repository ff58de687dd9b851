/*
 * Holds the application context and the wishlist store created from it, plus helpers for the
 * database, connectivity checks and error logging. init must run before context, hasInternet or
 * the cart are used, since both lateinit fields throw until then.
 */
package com.qualaro.robin.kotlin

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.google.firebase.database.FirebaseDatabase
import com.qualaro.robin.storage.WishlistStore

/** App-wide services, set up by RobinApplication. */
@SuppressLint("StaticFieldLeak")
object app {
    lateinit var context: Context
        private set
    private lateinit var cart: WishlistStore

    fun init(context: Context) {
        // Keeping the application context rather than the caller's stops this object from holding
        // an activity for the life of the process.
        this.context = context.applicationContext
        cart = WishlistStore(this.context)
    }

    fun firebaseDatabase(): FirebaseDatabase = FirebaseDatabase.getInstance()

    /**
     * A null active network yields false.
     */
    @Suppress("DEPRECATION")
    fun hasInternet(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.isConnected == true

    /** The error reporter: every caught exception of the app ends here. */
    fun logException(e: Throwable, handled: Boolean) {
        // A handled flag only changes the log message; both kinds go to the error log with the
        // stack trace under the tag robin.
        Log.e("robin", if (handled) "handled exception" else "unhandled exception", e)
    }

    fun log(e: Throwable, handled: Boolean) = logException(e, handled)

    fun cartManager() = CartManager

    object CartManager {
        fun getCart() = cart
    }
}

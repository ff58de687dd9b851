/*
 * Sets up process-wide services at startup; app and PreferenceStore keep lateinit fields that
 * throw if they are read before these init calls run.
 */
package com.qualaro.robin

import android.app.Application
import com.facebook.FacebookSdk
import com.qualaro.robin.kotlin.app
import com.qualaro.robin.kotlin.data.preference.PreferenceStore

class RobinApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        app.init(this)
        PreferenceStore.init(this)
        FacebookSdk.sdkInitialize(this)
    }
}

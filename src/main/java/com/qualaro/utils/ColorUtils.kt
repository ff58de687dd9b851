/*
 * Checks and requests the fine-location permission, and holds id and colour helpers: id
 * normalising, key sanitising and a luminance test.
 */
package com.qualaro.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object ColorUtils {
    private const val PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION

    interface PermissionCallback {
        fun onPermissionResult(permission: String?)
    }

    fun hasPermission(context: Context) =
        ContextCompat.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED

    /**
     * Asks with request code 1; the result arrives in the activity's onRequestPermissionsResult.
     */
    fun requestPermission(activity: Activity, callback: PermissionCallback, rationale: String) =
        ActivityCompat.requestPermissions(activity, arrayOf(PERMISSION), 1)

    /** The id with the characters Firebase refuses in keys (. # $ [ ] /) replaced by "_". */
    fun toFirebaseKey(id: String?) = id.orEmpty().replace(Regex("[.#$\\[\\]/]"), "_")

    /** The numeric tail of an id, e.g. 42 for gid://shopify/ProductVariant/42. */
    fun normalizeId(id: String?) = id.orEmpty().substringBefore('?').substringAfterLast('/')

    /**
     * Relative luminance runs from 0 to 1 and above 0.5 counts as light, so white (1.0) is light
     * and mid grey 0xFF808080 (about 0.22) is dark.
     */
    fun isLightColor(color: Int) = androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5
}

/*
 * Shows two dialogs through DialogHelper: a cancelable untitled alert, and a titled no-internet
 * dialog whose single retry button calls onRetry.
 */
package com.qualaro.robin.kotlin.utils

import android.app.Activity
import com.shopwhitetree.R

object DialogUtils {
    fun showAlertDialog(activity: Activity, message: String, buttonText: String, onOk: () -> Unit) =
        DialogHelper.showMessageDialog(activity, null, message, buttonText, true, onOk)

    /**
     * Not cancelable, so retry is the only way to close it.
     */
    fun showNoInternetDialog(activity: Activity, onRetry: () -> Unit) = DialogHelper.showMessageDialog(
        activity,
        activity.getString(R.string.no_internet_title),
        activity.getString(R.string.no_internet_message),
        activity.getString(R.string.retry),
        false,
        onRetry
    )
}

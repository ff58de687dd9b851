/*
 * Groups UI helpers: Glide image loading, rounded backgrounds, and AlertDialogs built from an
 * Activity. The nested AddressMapper turns address form data into an Address, parses and formats
 * ISO-8601 times, and forwards to the outer dialog and image helpers. The dialogs run the given
 * lambda only when its button is pressed; dismissing a cancelable dialog runs nothing.
 */
package com.qualaro.robin.kotlin.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import app.config.Address
import com.bumptech.glide.Glide
import com.qualaro.robin.kotlin.data.model.remote.address.AddressFormData
import com.qualaro.utils.ColorUtils
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

object DialogHelper {
    fun loadImage(imageView: ImageView, url: String, context: Context) {
        Glide.with(context).load(url).into(imageView)
    }

    /** Rounds the view's corners, keeping its background colour. */
    fun applyCornerRadius(view: View, radius: Float) {
        view.background = GradientDrawable().apply {
            cornerRadius = radius
            // Only a plain ColorDrawable colour is kept; any other drawable, or no background,
            // becomes transparent before the corners are rounded.
            setColor((view.background as? ColorDrawable)?.color ?: Color.TRANSPARENT)
        }
    }

    fun showAlert(activity: Activity, message: String?, buttonText: String, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(activity).setMessage(message).setPositiveButton(buttonText, listener).show()
    }

    fun showMessageDialog(
        activity: Activity,
        title: String?,
        message: String,
        buttonText: String,
        cancelable: Boolean,
        action: () -> Unit
    ) {
        // With cancelable false, neither back nor an outside tap closes the dialog, so the button,
        // which runs action, is the only way out.
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
            .setPositiveButton(buttonText) { _, _ -> action() }.show()
    }

    /** Address ids, reservation times, and the dialogs of the reservation rows. */
    object AddressMapper {
        /**
         * Keeps the text after the last "/" and before any "?"; null gives an empty string.
         */
        fun extractAddressId(id: String?) = ColorUtils.normalizeId(id)

        /**
         * A null form gives null; the form's state and postalCode go into the Address's province
         * and zip.
         */
        fun toAddress(form: AddressFormData?): Address? = form?.let {
            Address().apply {
                addressID = it.addressId
                firstName = it.firstName
                lastName = it.lastName
                address1 = it.address1
                address2 = it.address2
                city = it.city
                province = it.state
                country = it.country
                zip = it.postalCode
                phone = it.phoneNumber
            }
        }

        /**
         * Always untitled and cancelable.
         */
        fun showMessageDialog(context: Activity, message: String, buttonText: String, action: () -> Unit) =
            DialogHelper.showMessageDialog(context, null, message, buttonText, true, action)

        fun showConfirmDialog(
            activity: Activity,
            message: String,
            yesText: String,
            noText: String,
            rightBtnAction: () -> Unit,
            leftBtnAction: () -> Unit
        ) {
            // The positive (yes) button runs rightBtnAction and the negative (no) button runs
            // leftBtnAction.
            AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(yesText) { _, _ -> rightBtnAction() }
                .setNegativeButton(noText) { _, _ -> leftBtnAction() }
                .show()
        }

        /** An ISO-8601 instant such as 2026-12-16T19:00:00Z, in milliseconds. */
        fun parseToMillis(time: String) = Instant.parse(time).toEpochMilli()

        fun nowMillis() = System.currentTimeMillis()

        /**
         * The instant is shown in the device's time zone and locale on a 12-hour clock with AM/PM;
         * a malformed time throws from Instant.parse.
         */
        fun formatEndTime(time: String): String =
            SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(parseToMillis(time)))

        fun loadImage(imageView: ImageView, url: String, context: Context) = DialogHelper.loadImage(imageView, url, context)
    }
}

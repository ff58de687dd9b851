package com.qualaro.widget.other

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.shopwhitetree.R

/** A titled message with an OK button; the OK listener may be set after show. */
class AlertDialogHelper {
    private var onOkayClick: () -> Unit = {}

    fun show(activity: Activity?, title: String?, message: String?) {
        AlertDialog.Builder(activity!!).setTitle(title).setMessage(message)
            .setPositiveButton(R.string.ok_button_title) { _, _ -> onOkayClick() }.show()
    }

    fun setOnOkayClickListener(listener: () -> Unit) {
        onOkayClick = listener
    }
}

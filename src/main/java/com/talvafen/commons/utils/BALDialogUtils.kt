/*
 * Shows a two-button alert dialog built from the given texts, icon and callbacks.
 */
package com.talvafen.commons.utils

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog

/**
 * The message joins the non-null subtitle, message and footer with a blank line between them, so a
 * null subtitle and a footer "F" give "message\n\nF". Touch-outside cancelling is set on the
 * dialog that show() returns.
 */
object BALDialogUtils {

    /**
     * A dialog with icon, title, message (with an optional subtitle above and footer below) and
     * two buttons that call the lambdas.
     */
    fun showDialog(
        context: Context,
        title: String,
        message: String,
        subtitle: String?,
        footer: String?,
        negativeText: String,
        positiveText: String,
        cancelable: Boolean,
        cancelOnTouchOutside: Boolean,
        @DrawableRes icon: Int,
        onNegative: () -> Unit,
        onPositive: () -> Unit,
    ): AlertDialog = AlertDialog.Builder(context)
        .setIcon(icon)
        .setTitle(title)
        .setMessage(listOfNotNull(subtitle, message, footer).joinToString("\n\n"))
        .setCancelable(cancelable)
        .setNegativeButton(negativeText) { _, _ -> onNegative() }
        .setPositiveButton(positiveText) { _, _ -> onPositive() }
        .show()
        .apply { setCanceledOnTouchOutside(cancelOnTouchOutside) }
}

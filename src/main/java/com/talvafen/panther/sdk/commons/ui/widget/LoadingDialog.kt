/*
 * A non-cancelable spinner dialog over the activity; show and dismiss are guarded, so repeated
 * calls do nothing.
 */
package com.talvafen.panther.sdk.commons.ui.widget

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/**
 * A progress spinner over the screen while a request runs.
 */
class LoadingDialog(activity: Activity) {

    private val dialog = Dialog(activity).apply {
        setContentView(ProgressBar(activity))
        // Neither back nor an outside tap closes it; only dismiss does.
        setCancelable(false)
        // A transparent window, so only the spinner shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun show() {
        if (!dialog.isShowing) dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}

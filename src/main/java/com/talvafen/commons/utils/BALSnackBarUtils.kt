/*
 * Shows a long snackbar with a message on the activity's android.R.id.content view.
 */
package com.talvafen.commons.utils

import android.app.Activity
import com.google.android.material.snackbar.Snackbar

object BALSnackBarUtils {

    fun show(activity: Activity, message: String) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }
}

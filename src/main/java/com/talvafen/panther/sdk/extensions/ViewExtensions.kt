/*
 * View, navigation and fragment helpers shared across the SDK's UI.
 */
package com.talvafen.panther.sdk.extensions

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.navigation.NavController

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * GONE also takes the view out of layout, unlike INVISIBLE.
 */
fun View.gone() {
    visibility = View.GONE
}

val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

/** This many dp in pixels. */
fun Int.toDp(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Navigates only when the current destination has the action, so a repeated tap or a late event
 * does not crash on a destination that lacks it.
 */
fun NavController.safeNavigate(@IdRes actionId: Int) {
    // A null current destination also skips navigation; getAction also finds actions defined on
    // parent graphs.
    if (currentDestination?.getAction(actionId) != null) navigate(actionId)
}

/** Opens this app's page in the system settings, where the microphone can be allowed. */
fun Fragment.startMicrophoneSettings() {
    // Builds a package: URI from this app's package name; requireContext throws when the fragment
    // is not attached.
    startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", requireContext().packageName, null))
    )
}

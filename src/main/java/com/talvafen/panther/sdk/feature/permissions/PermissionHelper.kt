/*
 * Decides whether a runtime permission can still be requested, using a per-permission flag in
 * shared preferences together with the system's rationale signal.
 */
package com.talvafen.panther.sdk.feature.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.talvafen.commons.managers.BALSharedPreferencesManager

object PermissionHelper {

    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Asks for a permission that is not granted. The first time, and after a plain refusal, the
     * request goes through onRequest. Once the user refused it for good (asked before, and the
     * system shows no rationale any more), only onPermanentlyDenied is called, since the system
     * would not show its dialog again.
     */
    fun checkPermission(
        activity: Activity,
        permission: String,
        prefKey: String,
        onPermanentlyDenied: () -> Unit,
        onRequest: (String) -> Unit,
    ) {
        // The flag is stored as the string "true". A missing key reads as "", so it counts as not
        // asked.
        val askedBefore = BALSharedPreferencesManager.getString(prefKey, "") == "true"
        if (askedBefore && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            onPermanentlyDenied()
        } else {
            // The flag is written before onRequest runs, so the next call treats the permission as
            // asked at least once.
            BALSharedPreferencesManager.putString(prefKey, "true")
            onRequest(permission)
        }
    }
}

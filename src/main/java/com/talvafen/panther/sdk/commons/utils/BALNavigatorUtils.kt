/*
 * Shows a dialog fragment in the activity's fragment manager, tagged with the simple name of its
 * class.
 */
package com.talvafen.panther.sdk.commons.utils

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

object BALNavigatorUtils {

    fun showBottomSheetDialog(activity: FragmentActivity, dialogFragment: DialogFragment) {
        dialogFragment.show(activity.supportFragmentManager, dialogFragment::class.java.simpleName)
    }
}

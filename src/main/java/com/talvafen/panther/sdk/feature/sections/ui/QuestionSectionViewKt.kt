package com.talvafen.panther.sdk.feature.sections.ui

import android.view.View
import com.talvafen.panther.sdk.extensions.gone
import com.talvafen.panther.sdk.extensions.visible

/**
 * View.GONE also frees the layout space that INVISIBLE would keep.
 */
fun setVisibleOrGone(view: View, visible: Boolean) {
    if (visible) view.visible() else view.gone()
}

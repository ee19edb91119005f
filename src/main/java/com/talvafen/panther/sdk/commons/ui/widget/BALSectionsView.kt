/*
 * Base for timeline section views. setup stores the Section, and activity finds the hosting
 * FragmentActivity through context wrappers.
 */
package com.talvafen.panther.sdk.commons.ui.widget

import android.content.Context
import android.content.ContextWrapper
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.talvafen.commons.api.pojo.response.timeline.Section

/**
 * Base of the timeline's section views: the host creates one for a Section and calls setup.
 */
open class BALSectionsView(context: Context) : LinearLayout(context) {

    /**
     * Reading it before setup throws, since the lateinit property is unset.
     */
    lateinit var section: Section
        private set

    /** The FragmentActivity the view was created in. */
    val activity: FragmentActivity
        get() {
            var current = context
            // Unwraps ContextWrapper layers, such as a themed wrapper around the activity; a
            // context that is neither throws ClassCastException.
            while (current !is FragmentActivity) current = (current as ContextWrapper).baseContext
            return current
        }

    open fun setup(section: Section) {
        this.section = section
    }
}

/*
 * A row of equal-width step segments. setupSteps builds them and currentStep colours them, so
 * setupSteps must come first.
 */
package com.talvafen.panther.sdk.commons.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.extensions.toDp

/**
 * A bar of steps: those up to the current one in the accent color.
 */
class BALStepBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    fun setupSteps(count: Int) {
        // Clears old segments, so calling again with a new count does not append to them.
        removeAllViews()
        repeat(count) {
            addView(View(context), LayoutParams(0, 4.toDp(), 1f).apply { setMargins(2.toDp(), 8.toDp(), 2.toDp(), 8.toDp()) })
        }
    }

    /** Marks steps 1..step as done; step counts from 1. */
    fun currentStep(step: Int) {
        for (i in 0 until childCount) {
            // i is zero-based, so step 2 colours children 0 and 1 in the accent; step 0 leaves
            // every segment in the divider colour.
            getChildAt(i).setBackgroundColor(
                context.getColor(if (i < step) R.color.balAccent else R.color.balDividerColor)
            )
        }
    }
}

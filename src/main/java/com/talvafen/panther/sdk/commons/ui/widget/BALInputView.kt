/*
 * A horizontal row built in code: a hidden label, an expanding EditText and a hidden send button.
 * Each hidden part appears only when its setter is called.
 */
package com.talvafen.panther.sdk.commons.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import com.google.android.material.button.MaterialButton
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.extensions.gone
import com.talvafen.panther.sdk.extensions.visible

/**
 * A text field with an optional label beside it and an optional send button on its right.
 */
class BALInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val descriptionLabel = TextView(context).apply { gone() }
    /**
     * Public, so callers can read the text and set hints, input types or errors directly.
     */
    val editTextView = EditText(context)
    private val rightButton = MaterialButton(context).apply {
        setText(R.string.question_send)
        gone()
    }

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(descriptionLabel)
        // Width 0 with weight 1 gives the field all the width that the label and button leave.
        addView(editTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightButton)
    }

    /** A short mark beside the field, such as "*" for a required one. */
    fun setDescriptionLabel(label: String) {
        descriptionLabel.text = label
        descriptionLabel.visible()
    }

    fun setOnRightButtonClickListener(onClick: () -> Unit) {
        // Setting a listener is what makes the button visible.
        rightButton.visible()
        rightButton.setOnClickListener { onClick() }
    }

    fun setDrawableRightColor(@ColorInt color: Int) {
        // Tints the button's background, not its text.
        rightButton.backgroundTintList = ColorStateList.valueOf(color)
    }
}

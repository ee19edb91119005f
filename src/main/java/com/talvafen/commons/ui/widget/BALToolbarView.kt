/*
 * A horizontal toolbar that builds its back button and title in code; callers set the title, the
 * back button's visibility and its action.
 */
package com.talvafen.commons.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A toolbar with a back button and a title.
 */
class BALToolbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val backButton = ImageButton(context).apply {
        setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        // Color 0 is fully transparent, so only the icon shows.
        setBackgroundColor(0)
        contentDescription = "back"
    }
    private val titleView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
    }

    init {
        gravity = Gravity.CENTER_VERTICAL
        // 56 dp in pixels; for example, at density 2.0 the minimum height is 112 px.
        minimumHeight = (56 * resources.displayMetrics.density).toInt()
        addView(backButton)
        // Width 0 with weight 1 lets the title fill the remaining width; the margin of 16 is in
        // pixels, not dp.
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = 16 })
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setBackButtonVisibility(visible: Boolean) {
        backButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOnBackBtnClickListener(onClick: () -> Unit) {
        backButton.setOnClickListener { onClick() }
    }
}

/*
 * Bottom sheet whose close button is tinted with a color from its arguments and dismisses the
 * sheet when tapped. configureView reads viewBinding, so binding() must have run before it.
 */
package com.talvafen.panther.sdk.feature.question.dialog

import android.content.res.ColorStateList
import androidx.annotation.ColorInt
import androidx.core.os.bundleOf
import androidx.viewbinding.ViewBinding
import com.talvafen.panther.sdk.commons.ui.fragment.BALBaseBottomSheetDialogFragment
import com.talvafen.panther.sdk.databinding.FragmentAnswerSharedSheetBinding

/**
 * Confirms that the answer was shared, in the question's color.
 */
class AnswerSharedSheetDialogFragment() :
    BALBaseBottomSheetDialogFragment() {

    // The color travels in the arguments, so the fragment manager can recreate the sheet.
    constructor(@ColorInt color: Int) : this() {
        arguments = bundleOf("color" to color)
    }

    /**
     * The color is read on every access. requireArguments throws if no arguments were set. getInt
     * yields 0, which is transparent, if the key is missing.
     */
    private val color get() = requireArguments().getInt("color")

    private lateinit var viewBinding: FragmentAnswerSharedSheetBinding

    override fun binding(): ViewBinding {
        // The layout is inflated against containerGroup for its layout params but is not attached
        // to it.
        viewBinding = FragmentAnswerSharedSheetBinding.inflate(layoutInflater, containerGroup, false)
        return viewBinding
    }

    override fun configureView() {
        super.configureView()
        viewBinding.btnAnswerSharedClose.backgroundTintList = ColorStateList.valueOf(color)
        viewBinding.btnAnswerSharedClose.setOnClickListener { dismiss() }
    }
}

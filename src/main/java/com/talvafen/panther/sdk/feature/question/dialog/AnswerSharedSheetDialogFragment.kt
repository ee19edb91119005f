package com.talvafen.panther.sdk.feature.question.dialog

import android.content.res.ColorStateList
import androidx.annotation.ColorInt
import androidx.viewbinding.ViewBinding
import com.talvafen.panther.sdk.commons.ui.fragment.BALBaseBottomSheetDialogFragment
import com.talvafen.panther.sdk.databinding.FragmentAnswerSharedSheetBinding

/**
 * Confirms that the answer was shared, in the question's color.
 */
class AnswerSharedSheetDialogFragment(@ColorInt private val color: Int) :
    BALBaseBottomSheetDialogFragment() {

    private lateinit var viewBinding: FragmentAnswerSharedSheetBinding

    override fun binding(): ViewBinding {
        viewBinding = FragmentAnswerSharedSheetBinding.inflate(layoutInflater, containerGroup, false)
        return viewBinding
    }

    override fun configureView() {
        super.configureView()
        viewBinding.btnAnswerSharedClose.backgroundTintList = ColorStateList.valueOf(color)
        viewBinding.btnAnswerSharedClose.setOnClickListener { dismiss() }
    }
}

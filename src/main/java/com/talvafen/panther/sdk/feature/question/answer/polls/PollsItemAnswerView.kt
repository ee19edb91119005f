/*
 * Renders one poll option row, whose text label is always set. When showResults is true, it also
 * shows a percentage label and a progress bar that animates from 0 up to that percent. The
 * selected option's bar takes the question color and its text gets a checkmark, while other bars
 * use the divider color. Without results, the bar and the label are hidden. The lambda-taking
 * setOnClickListener attaches the tap handler to the binding root.
 */
package com.talvafen.panther.sdk.feature.question.answer.polls

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.talvafen.commons.extensions.setSafeOnClickListener
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.databinding.PollsItemAnswerViewBinding
import com.talvafen.panther.sdk.extensions.gone
import com.talvafen.panther.sdk.extensions.visible

@SuppressLint("ViewConstructor", "SetTextI18n")
class PollsItemAnswerView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    text: String,
    percent: Int,
    isSelected: Boolean,
    showResults: Boolean,
    @ColorInt color: Int
): LinearLayout(context, attr) {

    private val binding = PollsItemAnswerViewBinding.inflate(LayoutInflater.from(context),
        this, true)

    init {
        binding.txtPoll.text = text

        if (showResults) {
            binding.txtPollPercentage.visible()
            binding.pollsProgress.visible()
            binding.txtPollPercentage.text = "${percent}%"
            // animateProgress uses the current progress as its start value, so resetting it here
            // makes every bar grow from 0.
            binding.pollsProgress.progress = 0
            animateProgress(binding.pollsProgress, percent)
            if (isSelected) {
                binding.pollsProgress.progressTintList = ColorStateList.valueOf(color)
                // The drawable slots are start, top, end and bottom in order, so the checkmark
                // appears after the option text.
                binding.txtPoll.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(context, R.drawable.ic_checkmark),
                    null
                )
            } else {
                binding.pollsProgress.progressTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.balDividerColor
                ))
            }
        } else {
            binding.pollsProgress.gone()
            binding.txtPollPercentage.gone()
        }
    }

    private fun animateProgress(progressBar: ProgressBar, targetProgress: Int) {
        // ObjectAnimator drives the named "progress" property through the bar's setter, moving it
        // from the current value to the target over the 500 ms set below.
        val animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.progress, targetProgress)
        animator.duration = 500
        animator.start()
    }

    /**
     * This takes a plain Kotlin lambda instead of a View.OnClickListener, and it wraps the lambda
     * in setSafeOnClickListener on the binding root.
     */
    fun setOnClickListener(onClick: () -> Unit) {
        binding.root.setSafeOnClickListener { onClick() }
    }
}

/*
 * Builds a poll answer panel with one row per question option, and each row shows that option's
 * share of votes once the user has answered. setupPollsView clears the container and rebuilds
 * every row, so it can be called again with an updated Question; the constructor calls it once
 * with the answer callback. Before an answer exists, tapping a row hands that option string to the
 * callback. After an answer, the close button is tinted with the question color and calls onClose.
 */
package com.talvafen.panther.sdk.feature.question.answer.polls

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.talvafen.panther.sdk.databinding.PollsAnswerViewBinding
import com.talvafen.panther.sdk.extensions.visible
import com.talvafen.panther.sdk.feature.question.answer.callback.AnswerViewInterface
import com.talvafen.panther.sdk.feature.question.model.Question
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
class PollsAnswerView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    question: Question,
    answerViewInterface: AnswerViewInterface<String>,
    val onClose: () -> Unit
): LinearLayout(context, attr) {

    private val binding = PollsAnswerViewBinding.inflate(LayoutInflater.from(context),
        this, true)

    init {
        setupPollsView(question, answerViewInterface)
    }

    fun setupPollsView(question: Question, answerViewInterface: AnswerViewInterface<String>? = null) {
        // Clearing first stops repeated calls from stacking a second set of rows.
        binding.pollsContainer.removeAllViews()

        // The close button is only set up when an answer exists, and nothing in this method resets
        // it when userAnswer is null again.
        if (question.userAnswer != null) {
            binding.btnClose.apply {
                visible()
                setOnClickListener { onClose() }
                backgroundTintList = ColorStateList.valueOf(question.color)
            }
        }

        // Rows follow the order of question.options, and an option that has no entry in votes
        // counts as 0 votes.
        question.options.forEach { option ->
            binding.pollsContainer.addView(
                PollsItemAnswerView(
                    context = context,
                    text = option,
                    percent = calculatePercent(question.votes[option] ?: 0, sumVotes(question.votes)),
                    isSelected = question.userAnswer == option,
                    showResults = question.userAnswer != null,
                    color = question.color
                ).also {
                    // Options are only clickable while the user has not answered yet
                    if (question.userAnswer == null) {
                        it.setOnClickListener {
                            // When setupPollsView is called again without a callback,
                            // answerViewInterface is null and taps do nothing.
                            answerViewInterface?.onAnswer(option)
                        }
                    }
                }
            )
        }
    }

    /**
     * With a total of 0 this returns 0 instead of dividing, because 0.0/0 gives NaN and roundToInt
     * throws on NaN. For example, 1 of 3 votes gives 33.3, which rounds to 33, and 2 of 3 gives
     * 67. Each share is rounded separately, so the shown percentages can add up to 99 or 101.
     */
    private fun calculatePercent(votes: Int, totalVotes: Int): Int {
        return if (totalVotes == 0) 0 else (votes.toDouble() / totalVotes * 100).roundToInt()
    }

    /**
     * Sums every value in the map, including votes for keys that are not in question.options.
     */
    private fun <K> sumVotes(votes: Map<K, Int>): Int = votes.values.sum()
}

/*
 * The class is Serializable, so a whole question can travel in a Bundle. votes maps an option to
 * its count, and only answerType can be reassigned.
 */
package com.talvafen.panther.sdk.feature.question.model

import androidx.annotation.ColorInt

/**
 * A question as the UI shows it, mapped from QuestionResponse.
 */
data class Question(
    val id: Int,
    val text: String,
    var answerType: AnswerType,
    @ColorInt val color: Int,
    val options: List<String>,
    val votes: Map<String, Int>,
    val userAnswer: String?,
    val accessLevel: String,
    val missingRequirements: List<String>,
) : java.io.Serializable

enum class AnswerType {
    MESSAGE, POLLS, VOICE_MEMO, NONE
}

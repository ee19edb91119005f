package com.talvafen.panther.sdk.feature.question.api.model

import com.google.gson.annotations.SerializedName
import com.talvafen.panther.sdk.feature.question.model.AnswerType

//The data received is represented here. The gson annotations simply tell gson how to parse to the keys we have here
data class QuestionResponse(
    @SerializedName("color")
    val color : String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("questions")
    val questions : List<Question>,
    @SerializedName("text_message_enabled")
    val textMessageEnabled : Boolean,
    @SerializedName("voice_message_enabled")
    val voiceMessageEnabled : Boolean,
    @SerializedName("access_level")
    val accessLevel: String,
    @SerializedName("missing_requirements")
    val missingRequirements: List<String>? = null,
)

//THE API DATA MODEL WILL BE CONVERTED TO A NICER MODEL FOR THE UI

internal fun QuestionResponse.resolveAnswerType(): AnswerType {
    // Only the first question counts, and an empty options list means no options.
    val hasOptions = questions.firstOrNull()?.options?.isNotEmpty() == true
    // Order matters: options win over text, and voice applies only when neither does.
    return when {
        textMessageEnabled && !hasOptions -> AnswerType.MESSAGE
        hasOptions -> AnswerType.POLLS
        voiceMessageEnabled -> AnswerType.VOICE_MEMO
        else -> AnswerType.NONE
    }
}

/**
 * Maps only the first question; with none, options and votes become empty.
 */
fun QuestionResponse.mapToQuestionUI(color: Int): com.talvafen.panther.sdk.feature.question.model.Question {
    return com.talvafen.panther.sdk.feature.question.model.Question(
        id = this.id,
        text = this.questions.firstOrNull()?.questionText.orEmpty(),
        answerType = this.resolveAnswerType(),
        color = color,
        options = this.questions.firstOrNull()?.options.orEmpty(),
        votes = this.questions.firstOrNull()?.votes ?: HashMap(),
        userAnswer = this.questions.firstOrNull()?.userAnswer,
        accessLevel = this.accessLevel,
        missingRequirements = this.missingRequirements.orEmpty()
    )
}

/*
 * Gson model of one question entry, where the id and text are required and the user's answer,
 * options and votes may be null. mapToQuestionUI reads only the first entry and uses empty values
 * when these are missing.
 */
package com.talvafen.panther.sdk.feature.question.api.model

import com.google.gson.annotations.SerializedName

data class Question(
    @SerializedName("question_id")
    val questionId: String,
    @SerializedName("question_text")
    val questionText: String,
    @SerializedName("user_answer")
    val userAnswer: String? = null,
    @SerializedName("options")
    val options: List<String>? = null,
    @SerializedName("votes")
    val votes : HashMap<String, Int>? = null,
)

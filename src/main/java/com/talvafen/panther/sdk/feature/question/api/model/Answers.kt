/*
 * Gson model holding one answer string, serialized under the question_0 key.
 */
package com.talvafen.panther.sdk.feature.question.api.model

import com.google.gson.annotations.SerializedName

data class Answers(
    @SerializedName("question_0")
    val question: String
)

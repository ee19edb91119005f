/*
 * Gson model carrying one audio answer string, serialized under the question_0 key.
 */
package com.talvafen.panther.sdk.feature.question.api.model

import com.google.gson.annotations.SerializedName

data class AudioAnswers(
    @SerializedName("question_0")
    val question0: String,
)

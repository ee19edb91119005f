/*
 * Request body that nests an Answers object under the answers JSON key.
 */
package com.talvafen.panther.sdk.feature.question.api.model

import com.google.gson.annotations.SerializedName

data class PostAnswer (
    @SerializedName("answers")
    val answers : Answers,
)

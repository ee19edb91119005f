/*
 * Request body that nests AudioAnswers under the audio_answers JSON key.
 */
package com.talvafen.panther.sdk.feature.question.api.model

import com.google.gson.annotations.SerializedName

data class PostAudioAnswer (
    @SerializedName("audio_answers")
    val audioAnswers: AudioAnswers
)

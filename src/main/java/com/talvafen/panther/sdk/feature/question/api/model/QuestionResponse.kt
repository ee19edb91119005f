package com.talvafen.panther.sdk.feature.question.api.model

import com.google.gson.annotations.SerializedName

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

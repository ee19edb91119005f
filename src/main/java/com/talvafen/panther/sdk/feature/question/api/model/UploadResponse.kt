/*
 * Gson model of an upload response, giving a url with a string-to-string fields map plus a
 * separate get_url.
 */
package com.talvafen.panther.sdk.feature.question.api.model

import com.google.gson.annotations.SerializedName

data class UploadResponse(
    @SerializedName("fields")
    val fields: Map<String, String>,
    @SerializedName("get_url")
    val getUrl: String,
    @SerializedName("url")
    val url: String
)

/*
 * Gson body carrying a single file name under the file_name key.
 */
package com.talvafen.panther.sdk.feature.question.api.model

import com.google.gson.annotations.SerializedName

data class PostUpload (
    @SerializedName("file_name")
    val fileName : String
)

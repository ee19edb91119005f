/*
 * Declares Retrofit suspend endpoints for questions and answers. Every method takes its full
 * address through @Url, so no path is fixed here, and each returns the raw Response so callers
 * check the status themselves.
 */
package com.talvafen.panther.sdk.feature.question.api.rest

import com.talvafen.panther.sdk.feature.question.api.model.PostAnswer
import com.talvafen.panther.sdk.feature.question.api.model.PostAudioAnswer
import com.talvafen.panther.sdk.feature.question.api.model.PostUpload
import com.talvafen.panther.sdk.feature.question.api.model.QuestionResponse
import com.talvafen.panther.sdk.feature.question.api.model.UploadResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Url

//REST API
interface QuestionApi {
    @GET
    suspend fun getQuestions(@Url url: String): Response<QuestionResponse>

    @POST
    suspend fun postTextAnswer(@Url url: String, @Body body: PostAnswer): Response<Any>

    @POST
    suspend fun postAudioAnswer(@Url url: String, @Body body: PostAudioAnswer): Response<Any>

    /**
     * Sends a multipart form in which each map entry becomes its own named part and the file goes
     * as one more part; JvmSuppressWildcards keeps the map's value type as RequestBody rather than
     * a wildcard, which Retrofit would reject.
     */
    @Multipart
    @POST
    suspend fun postFileToS3(
        @Url url: String,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part file: MultipartBody.Part
    ): Response<Any>

    @POST
    suspend fun postUploadVoice(@Url url: String, @Body body: PostUpload): Response<UploadResponse>


}

/*
 * Wraps the question endpoints in suspend calls that each return an ApiResult, turning
 * unsuccessful responses and caught exceptions into Error instead of throwing. A voice answer
 * takes three steps: postUploadVoiceAnswer calls postUploadVoiceFile, which asks the server for an
 * upload target under a new key. postFileToS3 then sends the file as a multipart form to the
 * returned url and fields. Finally, that key is posted as the audio answer. Only getQuestionById
 * retries, once, after refreshing the token through LoginRepository.
 */
package com.talvafen.panther.sdk.feature.question.api

import com.talvafen.commons.api.endpoint.BALEndPoints
import com.talvafen.commons.rest.ApiResult
import com.talvafen.commons.rest.BALBaseRepository
import com.talvafen.commons.rest.BALNetworkModule
import com.talvafen.commons.rest.Error
import com.talvafen.commons.rest.Success
import com.talvafen.panther.sdk.feature.login.rest.LoginRepository
import com.talvafen.panther.sdk.feature.question.api.model.AudioAnswers
import com.talvafen.panther.sdk.feature.question.api.model.PostAnswer
import com.talvafen.panther.sdk.feature.question.api.model.PostAudioAnswer
import com.talvafen.panther.sdk.feature.question.api.model.PostUpload
import com.talvafen.panther.sdk.feature.question.api.model.QuestionResponse
import com.talvafen.panther.sdk.feature.question.api.model.UploadResponse
import com.talvafen.panther.sdk.feature.question.api.rest.QuestionApi

import java.io.File
import java.util.UUID

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class QuestionRepository : BALBaseRepository() {

    /**
     * Created once per repository from the shared Retrofit instance, and every request in this
     * class goes through it.
     */
    val api: QuestionApi =
        BALNetworkModule.getRetrofitInstance().create(QuestionApi::class.java)



    suspend fun postFileToS3(
        response: UploadResponse,
        audioFilePath: String,
        key: String
    ): ApiResult<String> {
        // This runs before the try block, so an exception thrown while building the parts reaches
        // the caller rather than becoming an Error.
        val (formFields, filePart) = buildMultipartBody(response.fields, audioFilePath)

        return try {
            val s3Response = api.postFileToS3(
                response.url,
                formFields,
                filePart
            )
            if (s3Response.isSuccessful) {
                // The storage response body is ignored. The caller's key is returned because it is
                // what the answer request later refers to.
                Success(key)
            } else {
                Error(s3Response.code(), handleError(s3Response, false))
            }
        } catch (e: Exception) {
            Error(message = e.message)
        }
    }

    suspend fun postUploadVoiceFile(audioFilePath: String): ApiResult<String> {
        // Each call makes a fresh key such as "audio_answer/<random uuid>". The same key is sent
        // in PostUpload and handed back by postFileToS3.
        val key = "audio_answer/${UUID.randomUUID()}"
        return try {
            val endPoint = BALEndPoints.appGroup + "/upload/"
            val response = api.postUploadVoice(
                endPoint,
                PostUpload(key)
            )
            val body = response.body()

            // A successful status with a null body counts as failure and is reported with that
            // status code.
            if (response.isSuccessful && body != null) {
                postFileToS3(body, audioFilePath, key)

            } else {
                Error(response.code(), handleError(response, false))
            }
        } catch (e: Exception) {
            Error(message = e.message)
        }
    }
    fun buildMultipartBody(
        fields: Map<String, String>,
        filePath: String
    ): Pair<Map<String, RequestBody>, MultipartBody.Part> {

        // Each field from the upload response becomes a text/plain part under its original name.
        val formFields = fields.mapValues { (_, value) ->
            value.toRequestBody("text/plain".toMediaTypeOrNull() )
        }

        val file = File(filePath)

        val requestFile = file.asRequestBody(
            "application/octet-stream".toMediaTypeOrNull() )

        // The part is named "file" and carries the file's own name, so "/data/a.m4a" is sent with
        // filename "a.m4a".
        val filePart =  MultipartBody.Part.createFormData(
            "file",
            file.name,
            requestFile
        )

        return formFields to filePart
    }

    suspend fun getQuestionById(questionId: Int, retry: Boolean = true): ApiResult<QuestionResponse> {
        return try {
            val endPoint = BALEndPoints.appGroup + "/questions/" + questionId
            val response = api.getQuestions(endPoint)
            val body = response.body()

            if (response.isSuccessful && body != null) {
                Success(body)
            } else if (response.code() == 401 && retry) {
                // Refresh the token and retry the request once it succeeds; a second 401 is reported
                val refreshResult = LoginRepository.getInstance().refreshToken()
                if (refreshResult is Success) {
                    // Passing false means a second 401 falls through to the final Error branch
                    // instead of refreshing again.
                    getQuestionById(questionId, false)
                } else {
                    // If the refresh fails, the original 401 response is what gets reported.
                    Error(response.code(), handleError(response, false))
                }
            } else {
                // Other failures, including a 401 when retry is false, get the fixed message
                // "error" rather than the text from handleError.
                Error(response.code(), "error")
            }
        } catch (e: Exception) {
            Error(message = e.message)
        }
    }

    suspend fun postTextAnswer(questionId: Int, answer: PostAnswer): ApiResult<Any> {
        return try {
            val endPoint = BALEndPoints.appGroup + "/questions/" + questionId + "/answers/"
            val response = api.postTextAnswer(endPoint, answer)
            val body = response.body()

            if (response.isSuccessful && body != null) {
                Success(body)
            } else {
                Error(response.code(), handleError(response, false))
            }
        } catch (e: Exception) {
            Error(message = e.message)
        }
    }

    suspend fun postUploadVoiceAnswer(questionId: Int, audioFilePath: String): ApiResult<Any> {
        return try {
            val endPoint = BALEndPoints.appGroup + "/questions/" + questionId + "/answers/"
            // On success the upload's data is the storage key. On failure only the upload's
            // message is kept and its status code is dropped.
            when (val uploadResponse = postUploadVoiceFile(audioFilePath)) {
                is Success -> {
                    val response = api.postAudioAnswer(
                        endPoint,
                        PostAudioAnswer(
                            AudioAnswers(
                                uploadResponse.data
                            )
                        )
                    )
                    val body = response.body()

                    if (response.isSuccessful && body != null) {
                        Success(body)
                    } else {
                        Error(response.code(), handleError(response, false))
                    }
                }

                is Error -> Error(message = uploadResponse.message)
            }
        } catch (e: Exception) {
            Error(message = e.message)
        }
    }
}

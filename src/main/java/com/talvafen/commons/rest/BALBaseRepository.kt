/*
 * Shared error handling for repositories: turns a failed Retrofit response into a message and can
 * log it.
 */
package com.talvafen.commons.rest

import com.google.gson.JsonParser
import retrofit2.Response

open class BALBaseRepository {

    /**
     * The "message" of the server's JSON error body, else the HTTP message. The Boolean tells
     * whether the failure should also be logged.
     */
    fun handleError(response: Response<*>, log: Boolean): String? {
        val message = try {
            JsonParser.parseString(response.errorBody()?.string().orEmpty())
                .asJsonObject.get("message")?.asString
        } catch (e: Exception) {
            // A body that is not JSON or not an object, or that has no message key, falls back to
            // the HTTP status message.
            null
        } ?: response.message()
        if (log) android.util.Log.e("BALBaseRepository", "${response.code()}: $message")
        return message
    }
}

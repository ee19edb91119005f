/*
 * Singleton repository for login calls. Every method goes through call, which maps responses and
 * exceptions to ApiResult. refreshToken also stores the new access token.
 */
package com.talvafen.panther.sdk.feature.login.rest

import com.talvafen.commons.api.endpoint.BALEndPoints
import com.talvafen.commons.managers.BALSharedPreferencesManager
import com.talvafen.commons.rest.ApiResult
import com.talvafen.commons.rest.BALBaseRepository
import com.talvafen.commons.rest.BALNetworkModule
import com.talvafen.commons.rest.Error
import com.talvafen.commons.rest.Success
import retrofit2.Response

/**
 * The private constructor leaves getInstance as the only way to get one.
 */
class LoginRepository private constructor() : BALBaseRepository() {

  // Built on each call, so a base URL set after the first call is used.
  private val api: LoginApi
    get() = BALNetworkModule.getRetrofitInstance().create(LoginApi::class.java)

  /**
   * Gets a new access token with the stored refresh token and stores it.
   */
  suspend fun refreshToken(): ApiResult<String> {
    val result = call {
      api.refreshToken(mapOf("refresh_token" to BALSharedPreferencesManager.getString("refresh_token", "")))
    }
    // Only a String access_token counts. A Success without one becomes an Error, and an Error from
    // the call is passed on unchanged.
    val token = (result as? Success)?.data?.get("access_token") as? String
      ?: return result as? Error ?: Error(message = "No access token")
    // Stored before returning, so the network interceptor sends it on the next request.
    BALSharedPreferencesManager.putString("access_token", token)
    return Success(token)
  }

  suspend fun saveAddress(street: String, postalCode: String, city: String): ApiResult<Map<String, Any>> =
    postUserData("/user/address/", mapOf("street" to street, "postal_code" to postalCode, "city" to city))

  suspend fun savePhone(phone: String): ApiResult<Map<String, Any>> =
    postUserData("/user/phone/", mapOf("phone" to phone))

  /** Asks the backend to send a verification code by SMS to the saved phone. */
  suspend fun sendSMSCode(): ApiResult<Map<String, Any>> = postUserData("/user/phone/send-code/", emptyMap())

  suspend fun verifyPhone(code: String): ApiResult<Map<String, Any>> =
    postUserData("/user/phone/verify/", mapOf("code" to code))

  private suspend fun postUserData(path: String, body: Map<String, String>) =
    call { api.postUserData(BALEndPoints.appGroup + path, body) }

  private suspend fun call(request: suspend () -> Response<Map<String, Any>>): ApiResult<Map<String, Any>> {
    return try {
      val response = request()
      val body = response.body()
      // A success status with a null body also counts as a failure and keeps its HTTP code.
      if (response.isSuccessful && body != null) {
        Success(body)
      } else {
        Error(response.code(), handleError(response, false))
      }
    } catch (e: Exception) {
      // Network or conversion exceptions give an Error with no code, only the exception's message.
      Error(message = e.message)
    }
  }

  companion object {
    /**
     * lazy is synchronized by default, so concurrent first calls share one instance.
     */
    private val sharedInstance by lazy { LoginRepository() }

    fun getInstance(): LoginRepository = sharedInstance
  }
}

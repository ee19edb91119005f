/*
 * Retrofit interface for auth and user-data calls; responses come back as raw JSON maps.
 */
package com.talvafen.panther.sdk.feature.login.rest

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface LoginApi {
  /**
   * A relative path, resolved against the Retrofit base URL.
   */
  @POST("auth/token/refresh/")
  suspend fun refreshToken(@Body body: Map<String, String>): Response<Map<String, Any>>

  /** The user's address, phone and phone verification calls, all posted to their own url. */
  @POST
  suspend fun postUserData(@Url url: String, @Body body: Map<String, String>): Response<Map<String, Any>>
}

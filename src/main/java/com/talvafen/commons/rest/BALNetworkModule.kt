/*
 * Builds and caches the Retrofit client that repositories use, adding the stored access token to
 * every request. The client is rebuilt whenever baseUrl changes.
 */
package com.talvafen.commons.rest

import com.talvafen.commons.managers.BALSharedPreferencesManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object BALNetworkModule {

    /** The backend's base URL, ending in "/"; the host app sets it before the first call. */
    var baseUrl: String = ""

    private var retrofit: Retrofit? = null

    /**
     * One Retrofit per base URL. Every request carries the stored access token.
     */
    fun getRetrofitInstance(): Retrofit {
        // The cached instance is reused only while its base URL string still equals baseUrl;
        // otherwise a new one is built and replaces it.
        retrofit?.takeIf { it.baseUrl().toString() == baseUrl }?.let { return it }
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = BALSharedPreferencesManager.getString("access_token", "")
                chain.proceed(
                    chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .also { retrofit = it }
    }
}

/*
 * Backend outcomes have exactly two forms; Error extends ApiResult<Nothing>, so it fits any
 * ApiResult<T>.
 */
package com.talvafen.commons.rest

/**
 * Result of a backend call: the parsed body, or the HTTP code and the server's message.
 */
sealed class ApiResult<out T>

data class Success<out T>(val data: T) : ApiResult<T>()

data class Error(val code: Int? = null, val message: String? = null) : ApiResult<Nothing>()

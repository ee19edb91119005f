/*
 * Base ViewModel with a session guard for coroutine work.
 */
package com.talvafen.panther.sdk.commons.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.talvafen.commons.managers.BALSharedPreferencesManager
import com.talvafen.commons.rest.Success
import com.talvafen.panther.sdk.feature.login.rest.LoginRepository

open class BaseViewModel : ViewModel() {

    /**
     * Runs block when the user's session is valid: an access token is held, or one is got with
     * the refresh token. Without a session nothing runs.
     */
    suspend fun isBallSessionValidSuspend(block: suspend () -> Unit) {
        // Short-circuits: the refresh call runs only when no access token is stored. If the
        // refresh fails, block is skipped silently and no error is reported.
        if (BALSharedPreferencesManager.getString("access_token", "").isNotEmpty() ||
            LoginRepository.getInstance().refreshToken() is Success
        ) {
            block()
        }
    }
}

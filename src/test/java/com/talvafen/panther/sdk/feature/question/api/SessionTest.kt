/*
 * Checks QuestionRepository's token handling and QuestionAnswerViewModel's answer posting over
 * HTTP. Tokens are kept in BALSharedPreferencesManager under access_token and refresh_token, and
 * the tests set them directly to force the refresh path.
 */
package com.talvafen.panther.sdk.feature.question.api

import com.talvafen.commons.managers.BALSharedPreferencesManager
import com.talvafen.commons.rest.Error
import com.talvafen.commons.rest.Success
import com.talvafen.panther.sdk.example.HostRule
import com.talvafen.panther.sdk.example.waitFor
import com.talvafen.panther.sdk.feature.question.dialog.vm.QuestionAnswerViewModel
import com.talvafen.commons.rest.BALNetworkModule
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @get:Rule
    val host = HostRule()

    /**
     * An outdated access token gets a 401, and the repository refreshes it and retries, returning
     * Success. When the refresh token is revoked too, the refresh itself fails and the 401 reaches
     * the caller as an Error.
     */
    @Test
    fun outdatedTokenIsRefreshedAndRetried_refusedRefreshReportsThe401() {
        val backend = host.activity.backend
        backend.addQuestion(2, "Tonight", "Who wins?")
        BALSharedPreferencesManager.putString("access_token", "outdated")

        val result = runBlocking { QuestionRepository().getQuestionById(2) }
        assertEquals("Tonight", (result as Success).data.title)
        // The refreshed access token was saved back to preferences.
        assertEquals(backend.accessToken, BALSharedPreferencesManager.getString("access_token", ""))

        BALSharedPreferencesManager.putString("access_token", "outdated")
        BALSharedPreferencesManager.putString("refresh_token", "revoked")
        assertEquals(401, (runBlocking { QuestionRepository().getQuestionById(2) } as Error).code)
    }

    @Test
    fun a401AfterASuccessfulRefreshIsReportedAfterOneRetry() {
        var questionCalls = 0
        val server = MockWebServer()
        // Every /auth/ call hands out a new token and every other call answers 401, so after one
        // refresh the repository must give up.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/auth/")) MockResponse().setBody("{\"access_token\": \"new\"}")
                else MockResponse().setResponseCode(401).also { questionCalls++ }
        }
        // Port 0 takes any free port, and baseUrl is then pointed at it.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        BALNetworkModule.baseUrl = "http://127.0.0.1:${server.port}/"

        // The timeout turns an endless refresh-and-retry loop into a failure instead of a hang.
        val result = runBlocking { withTimeout(10_000) { QuestionRepository().getQuestionById(2) } }
        server.shutdown()
        assertEquals(401, (result as Error).code)
        // Two calls means the first one plus exactly one retry after the refresh.
        assertEquals(2, questionCalls)
    }

    @Test
    fun viewModelPostsTextAndVoiceAnswers_andReportsFailures() {
        val backend = host.activity.backend
        backend.addQuestion(2, "Tonight", "Who wins?", voiceMessageEnabled = true)
        backend.addQuestion(3, "Text only", "Why?")
        // Three bytes to upload as the voice take.
        val take = File(host.activity.cacheDir, "take.m4a").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        val text = QuestionAnswerViewModel()
        text.postTextAnswer(2, "The home team")
        waitFor { text.questionAnswered.value == true }
        assertEquals("The home team", backend.answerOf(2))

        val voice = QuestionAnswerViewModel()
        voice.postVoiceAnswer(2, take.absolutePath)
        waitFor { voice.questionAnswered.value == true }
        // A voice answer is stored as a file key, and the uploaded bytes must equal the take's.
        assertArrayEquals(take.readBytes(), backend.storedFile(backend.answerOf(2)!!))

        val failing = QuestionAnswerViewModel()
        val errors = mutableListOf<String>()
        // observeForever needs no lifecycle owner, so errors are collected as soon as they are
        // set.
        failing.errors.observeForever { errors += it }
        failing.postTextAnswer(2, " ")
        waitFor { errors.size == 1 }
        // Question 3 has voice messages disabled, which gives the second error.
        failing.postVoiceAnswer(3, take.absolutePath)
        waitFor { errors.size == 2 }
        assertEquals(listOf("Answer is required", "Voice messages are not enabled"), errors)
    }
}

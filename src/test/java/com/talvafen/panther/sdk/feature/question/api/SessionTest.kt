package com.talvafen.panther.sdk.feature.question.api

import com.talvafen.commons.managers.BALSharedPreferencesManager
import com.talvafen.commons.rest.Error
import com.talvafen.commons.rest.Success
import com.talvafen.panther.sdk.example.HostRule
import com.talvafen.panther.sdk.example.waitFor
import com.talvafen.panther.sdk.feature.question.dialog.vm.QuestionAnswerViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @get:Rule
    val host = HostRule()

    @Test
    fun outdatedTokenIsRefreshedAndRetried_refusedRefreshReportsThe401() {
        val backend = host.activity.backend
        backend.addQuestion(2, "Tonight", "Who wins?")
        BALSharedPreferencesManager.putString("access_token", "outdated")

        val result = runBlocking { QuestionRepository().getQuestionById(2) }
        assertEquals("Tonight", (result as Success).data.title)
        assertEquals(backend.accessToken, BALSharedPreferencesManager.getString("access_token", ""))

        BALSharedPreferencesManager.putString("access_token", "outdated")
        BALSharedPreferencesManager.putString("refresh_token", "revoked")
        assertEquals(401, (runBlocking { QuestionRepository().getQuestionById(2) } as Error).code)
    }

    @Test
    fun viewModelPostsTextAndVoiceAnswers_andReportsFailures() {
        val backend = host.activity.backend
        backend.addQuestion(2, "Tonight", "Who wins?", voiceMessageEnabled = true)
        backend.addQuestion(3, "Text only", "Why?")
        val take = File(host.activity.cacheDir, "take.m4a").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        val text = QuestionAnswerViewModel()
        text.postTextAnswer(2, "The home team")
        waitFor { text.questionAnswered.value == true }
        assertEquals("The home team", backend.answerOf(2))

        val voice = QuestionAnswerViewModel()
        voice.postVoiceAnswer(2, take.absolutePath)
        waitFor { voice.questionAnswered.value == true }
        assertArrayEquals(take.readBytes(), backend.storedFile(backend.answerOf(2)!!))

        val failing = QuestionAnswerViewModel()
        val errors = mutableListOf<String>()
        failing.errors.observeForever { errors += it }
        failing.postTextAnswer(2, " ")
        waitFor { errors.size == 1 }
        failing.postVoiceAnswer(3, take.absolutePath)
        waitFor { errors.size == 2 }
        assertEquals(listOf("Answer is required", "Voice messages are not enabled"), errors)
    }
}

/*
 * Robolectric tests of two answer details: the percentage a poll shows for each option, and how
 * PermissionHelper moves from requesting the microphone permission to the permanently denied path.
 */
package com.talvafen.panther.sdk.feature.question

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.talvafen.commons.managers.BALSharedPreferencesManager
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.feature.permissions.PermissionHelper
import com.talvafen.panther.sdk.feature.question.answer.polls.PollsAnswerView
import com.talvafen.panther.sdk.feature.question.model.AnswerType
import com.talvafen.panther.sdk.feature.question.model.Question
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PollsAndPermissionTest {

    @Test
    fun pollSharesAreRoundedAndZeroWithoutVotes() {
        // The views are inflated with the SDK theme applied to the application context, and no
        // activity is needed.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Panther)
        fun shares(votes: Map<String, Int>): List<String> {
            val question = Question(1, "?", AnswerType.POLLS, Color.RED, listOf("A", "B", "C"), votes, "A", "free", emptyList())
            val view = PollsAnswerView(context, question = question, answerViewInterface = {}, onClose = {})
            return view.findViewById<ViewGroup>(R.id.pollsContainer).children
                .map { it.findViewById<TextView>(R.id.txtPollPercentage).text.toString() }.toList()
        }
        // 3 and 5 out of 8 votes are 37.5% and 62.5%, shown rounded up to 38% and 63%, which sum
        // to 101%. C has no entry in votes, so it shows 0%.
        assertEquals(listOf("38%", "63%", "0%"), shares(mapOf("A" to 3, "B" to 5)))
        // With zero votes in total, every option shows 0% instead of a division by zero.
        assertEquals(listOf("0%", "0%", "0%"), shares(mapOf("A" to 0, "B" to 0)))
    }

    @Test
    fun permissionIsRequestedUntilRefusedForGood() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // checkPermission keeps its asked flag in these preferences, so they must be set up first.
        BALSharedPreferencesManager.init(activity)
        val calls = mutableListOf<String>()
        fun check(rationale: Boolean) {
            // The shadow package manager sets what shouldShowRequestPermissionRationale returns
            // for the next call.
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, rationale)
            PermissionHelper.checkPermission(activity, RECORD_AUDIO, "asked_mic", { calls += "settings" }, { calls += it })
        }
        check(rationale = false) // first ask
        check(rationale = true)  // asked before, the system still explains
        check(rationale = false) // asked before, refused for good
        // The first call finds no flag, so it requests and stores the flag. The second has the
        // flag and a rationale, so it requests again. The third has the flag but no rationale, so
        // only the settings callback runs.
        assertEquals(listOf(RECORD_AUDIO, RECORD_AUDIO, "settings"), calls)
    }
}

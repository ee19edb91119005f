/*
 * Checks how QuestionSectionView shows a question and reacts to taps and EventBus events. It
 * covers the gradient built from the question's color, which buttons each answer type gets, and
 * the lock check that posts LockElementEvent instead of opening a sheet. It also covers the
 * RefreshQuestion and OpenQuestionDialog events, each of which refetches one section. loaded adds
 * sections through showQuestion and waits until each has a title, and openSheet returns the newest
 * QuestionSheetDialogFragment. The last test checks UserTypeUtils's ordering of user types and
 * access levels on its own.
 */
package com.talvafen.panther.sdk.feature.sections

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.talvafen.commons.events.LockElementEvent
import com.talvafen.commons.utils.Payload
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.example.HostRule
import com.talvafen.panther.sdk.example.waitFor
import com.talvafen.panther.sdk.feature.question.answer.polls.PollsAnswerView
import com.talvafen.panther.sdk.feature.question.answer.textanswer.TextAnswerView
import com.talvafen.panther.sdk.feature.question.answer.voiceanswer.VoiceAnswerView
import com.talvafen.panther.sdk.feature.question.api.QuestionRepository
import com.talvafen.panther.sdk.feature.question.api.model.Answers
import com.talvafen.panther.sdk.feature.question.api.model.PostAnswer
import com.talvafen.panther.sdk.feature.question.dialog.QuestionSheetDialogFragment
import com.talvafen.panther.sdk.feature.question.event.OpenQuestionDialog
import com.talvafen.panther.sdk.feature.question.event.RefreshQuestion
import com.talvafen.panther.sdk.feature.sections.ui.QuestionSectionView
import com.talvafen.panther.sdk.options.UserTypeUtils
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestionSectionViewTest {

    @get:Rule
    val host = HostRule()

    private val QuestionSectionView.title get() = findViewById<TextView>(R.id.txtQuestionTitle).text.toString()

    /**
     * Returns any TextView by id, so it is used for the body text as well as for the buttons.
     */
    private fun QuestionSectionView.button(id: Int) = findViewById<TextView>(id)

    /**
     * Returns the sections in the order of the ids so tests can destructure them; each one is
     * awaited until its title has loaded.
     */
    private fun loaded(vararg ids: Int) = ids.map { host.activity.showQuestion(it) }.onEach { waitFor { it.title.isNotEmpty() } }

    private fun openSheet(): QuestionSheetDialogFragment? {
        waitFor { true }
        // lastOrNull takes the most recently opened sheet, since a test may open several.
        return host.activity.supportFragmentManager.fragments.filterIsInstance<QuestionSheetDialogFragment>().lastOrNull()
    }

    /**
     * The answer view is the first child of the sheet's container.
     */
    private fun QuestionSheetDialogFragment.answerView() = requireView().findViewById<FrameLayout>(R.id.viewContainer).getChildAt(0)

    @Test
    fun setupShowsTheQuestionOnTheSectionColor_withButtonsOfItsAnswerType() {
        val backend = host.activity.backend
        backend.addQuestion(2, "Poll", "Best player?", options = listOf("Ana", "Rui"))
        backend.addQuestion(3, "Voice", "Say hello", textMessageEnabled = false, voiceMessageEnabled = true)
        val textAndVoice = host.activity.sections.getChildAt(0) as QuestionSectionView
        val (poll, voice) = loaded(2, 3)
        // Section 0 is part of the host from the start, so it is awaited separately from loaded.
        waitFor { textAndVoice.title.isNotEmpty() }

        assertEquals("Question of the day", textAndVoice.title)
        assertEquals("Which song should open tonight's show?", textAndVoice.button(R.id.tvQuestionBody).text)
        val gradient = (textAndVoice.findViewById<View>(R.id.rootContainer).background as GradientDrawable).colors!!
        // The first gradient stop is the question's own color, and the second is a lighter one, as
        // the luminance check shows.
        assertEquals(Color.parseColor("#00897B"), gradient[0])
        assertTrue(Color.valueOf(gradient[1]).luminance() > Color.valueOf(gradient[0]).luminance())
        // A question with no color starts its gradient from balAccent.
        assertEquals(host.activity.getColor(R.color.balAccent), (poll.findViewById<View>(R.id.rootContainer).background as GradientDrawable).colors!![0])
        assertEquals("Answer", textAndVoice.button(R.id.btnSendMessage).text)
        assertTrue(textAndVoice.button(R.id.btnRecording).isShown)

        assertEquals("Vote", poll.button(R.id.btnSendMessage).text)
        assertFalse(poll.button(R.id.btnRecording).isShown)
        assertFalse(voice.button(R.id.btnSendMessage).isShown)
        // With the send button hidden, the recording button's weight of 1 lets it take the whole
        // row.
        assertEquals(1f, (voice.button(R.id.btnRecording).layoutParams as LinearLayout.LayoutParams).weight)

        // No question 404 exists, so the section hides its root once the fetch fails.
        val missing = host.activity.showQuestion(404)
        waitFor { !missing.findViewById<View>(R.id.rootContainer).isShown }
    }

    @Test
    fun lockedItemPostsLockEvent_unlockedOneOpensTheSheetOfItsType() {
        val backend = host.activity.backend
        // The access level registered is above the anonymous user's, so this item is locked.
        backend.addQuestion(2, "Members", "Your pick?", accessLevel = "registered")
        backend.addQuestion(3, "Poll", "Best player?", options = listOf("Ana", "Rui"))
        val (locked, poll) = loaded(2, 3)
        val received = object {
            val events = mutableListOf<LockElementEvent>()
            @Subscribe fun on(event: LockElementEvent) { events += event }
        }
        EventBus.getDefault().register(received)
        // Unregistering in finally keeps the listener from catching later events if the click
        // throws.
        try {
            locked.button(R.id.btnSendMessage).performClick()
        } finally {
            EventBus.getDefault().unregister(received)
        }
        // The event names the user type, anonymous, and the required level, registered, and its
        // payload carries question id 2.
        assertEquals(
            LockElementEvent(false, UserTypeUtils.ITEM_TYPE_REGISTER, "anonymous", "registered", true, Payload.AnswerQuestionPayload(2)),
            received.events.single()
        )
        // A tap on the locked item opens no sheet.
        assertEquals(null, openSheet())

        val text = host.activity.sections.getChildAt(0) as QuestionSectionView
        text.button(R.id.btnSendMessage).performClick()
        assertTrue(openSheet()!!.answerView() is TextAnswerView)
        text.button(R.id.btnRecording).performClick()
        assertTrue(openSheet()!!.answerView() is VoiceAnswerView)
        poll.button(R.id.btnSendMessage).performClick()
        assertTrue(openSheet()!!.answerView() is PollsAnswerView)
    }

    @Test
    fun refreshQuestionRefetchesOnlyTheSectionWithThatId() {
        val backend = host.activity.backend
        backend.addQuestion(2, "Poll", "Best player?", options = listOf("Ana", "Rui"))
        backend.addQuestion(3, "Poll 2", "Best coach?", options = listOf("Rita", "Jo"))
        val (first, second) = loaded(2, 3)
        // Both answers go through the repository, outside the sections, so neither section shows
        // them until it refetches.
        runBlocking {
            QuestionRepository().postTextAnswer(2, PostAnswer(Answers("Ana")))
            QuestionRepository().postTextAnswer(3, PostAnswer(Answers("Jo")))
        }

        EventBus.getDefault().post(RefreshQuestion(2))
        waitFor { first.button(R.id.btnSendMessage).text == "See results" }
        // Only the section for id 2 refetched; the other one still offers voting.
        assertEquals("Vote", second.button(R.id.btnSendMessage).text)

        // Taken off the window, a section stops listening; put back, it refreshes again.
        host.activity.sections.removeView(second)
        // Detaching from the window unregisters the section from EventBus. addView attaches it
        // again, and it registers anew.
        assertFalse(EventBus.getDefault().isRegistered(second))
        host.activity.sections.addView(second)
        EventBus.getDefault().post(RefreshQuestion(3))
        waitFor { second.button(R.id.btnSendMessage).text == "See results" }
    }

    @Test
    fun openQuestionDialogRefetchesThatSectionAndOpensItsSheet() {
        val backend = host.activity.backend
        backend.addQuestion(2, "Members", "Your pick?", accessLevel = "registered")
        val (section) = loaded(2)
        // The question changes after the section has loaded, so the new title can only come from a
        // refetch.
        backend.addQuestion(2, "Members, updated", "Your pick?", accessLevel = "registered")

        EventBus.getDefault().post(OpenQuestionDialog(2, true))
        waitFor { openSheet() != null }
        assertEquals("Members, updated", section.title)
        // In the sheet, txtQuestionTitle holds the question text, not the title.
        assertEquals("Your pick?", openSheet()!!.requireView().findViewById<TextView>(R.id.txtQuestionTitle).text)

        // A recreated activity (a rotation, say) gets the sheet back with its question.
        host.controller.recreate()
        assertEquals("Your pick?", openSheet()!!.requireView().findViewById<TextView>(R.id.txtQuestionTitle).text)
    }

    @Test
    fun lockRuleOrdersUserTypesAndAccessLevels() {
        // An empty user type passes free items, as anonymous does, but not registered ones. Each
        // type shown passes its own level but not the next one up: free, then registered, then
        // premium.
        assertTrue(UserTypeUtils.isItemUnlocked("anonymous", "free"))
        assertTrue(UserTypeUtils.isItemUnlocked("", "free"))
        assertFalse(UserTypeUtils.isItemUnlocked("", "registered"))
        assertTrue(UserTypeUtils.isItemUnlocked("registered", "registered"))
        assertFalse(UserTypeUtils.isItemUnlocked("registered", "premium"))
        assertTrue(UserTypeUtils.isItemUnlocked("premium", "premium"))
        assertEquals(UserTypeUtils.ITEM_TYPE_FREE, UserTypeUtils.mapItemType("free"))
        assertEquals(UserTypeUtils.ITEM_TYPE_REGISTER, UserTypeUtils.mapItemType("registered"))
        assertEquals(UserTypeUtils.ITEM_TYPE_PAYMENT, UserTypeUtils.mapItemType("premium"))
    }
}

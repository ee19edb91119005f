/*
 * Drives the answer sheet end to end under Robolectric. Each test opens a section's button through
 * open and finds the question sheet and the follow-up shared sheet by fragment tag. It then types,
 * votes or records, and checks the backend's stored answer, the toasts and the loading dialog.
 * Holding the backend's monitor stops its request dispatch, which synchronizes on the same object,
 * from answering. That keeps a request in flight, so the test can see the loader while it is up.
 * Timed behaviour, such as the double-tap guard and the 60 s recording limit, is reached by moving
 * the main looper's clock forward with idle rather than by waiting.
 */
package com.talvafen.panther.sdk.feature.question

import android.Manifest.permission.RECORD_AUDIO
import android.app.Dialog
import android.media.MediaRecorder
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.google.android.material.button.MaterialButton
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.commons.ui.widget.BALInputView
import com.talvafen.panther.sdk.example.HostRule
import com.talvafen.panther.sdk.example.waitFor
import com.talvafen.panther.sdk.feature.question.answer.voiceanswer.VoiceAnswerState.IDLE
import com.talvafen.panther.sdk.feature.question.answer.voiceanswer.VoiceAnswerState.RECORDING
import com.talvafen.panther.sdk.feature.question.answer.voiceanswer.VoiceAnswerState.RECORD_PREVIEW
import com.talvafen.panther.sdk.feature.question.answer.voiceanswer.VoiceAnswerView
import com.talvafen.panther.sdk.feature.question.event.RefreshQuestion
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration

/** The answer sheet, opened from a question section of the example host against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class QuestionSheetTest {

    @get:Rule
    val host = HostRule()
    /**
     * These are getters rather than stored values, so each use reads whatever host.activity is at
     * that moment.
     */
    private val activity get() = host.activity
    private val backend get() = activity.backend

    private fun open(section: View, button: Int): View {
        // Once every section has loaded, no token refresh (which replaces the token) is under way.
        waitFor { activity.sections.children.all { it.findViewById<TextView>(R.id.txtQuestionTitle).text.isNotEmpty() } }
        // The button id is looked up inside the given section only, so sections that share view
        // ids do not clash.
        section.findViewById<View>(button).performClick()
        waitFor { sheet() != null }
        return sheet()!!.requireView()
    }

    private fun sheet() = activity.supportFragmentManager.findFragmentByTag("QuestionSheetDialogFragment")
    private fun shared() = activity.supportFragmentManager.findFragmentByTag("AnswerSharedSheetDialogFragment")
    /**
     * The class must be exactly android.app.Dialog, so subclasses such as the microphone
     * AlertDialog are never taken for the loader. This gives null until such a dialog has been
     * shown.
     */
    private fun loader() = ShadowDialog.getShownDialogs().lastOrNull { it.javaClass == Dialog::class.java }
    /**
     * Moves the main looper's clock forward by ms and runs every task due by then; with the
     * default of 0 it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun textAnswerIsPostedThenTheSharedSheetOpens() {
        // Section 0's question is the one whose stored answer is later read back as answerOf(1).
        val input = open(activity.sections.getChildAt(0), R.id.btnSendMessage).findViewById<BALInputView>(R.id.inputTextAnswer)
        // single() fails the test unless the input holds exactly one MaterialButton, which is
        // taken to be send.
        val send = input.children.filterIsInstance<MaterialButton>().single()
        fun answer(text: String) = input.editTextView.setText(text).also { send.performClick() }

        // The stand-in answers nothing while its lock is held, so a sent answer would leave the loader up.
        synchronized(backend) {
            answer("")
            // Ten rounds of running due main-thread work with 20 ms pauses, about 200 ms in all,
            // give an empty answer time to bring up the loader if it were sent.
            repeat(10) { idle(); Thread.sleep(20) }
            assertNull(loader())
        }
        // This answer is sent outside the lock, so the toast may come from the sheet's own check
        // or from the backend's 400 reply with the same message; the test accepts either.
        answer("   ")
        waitFor { ShadowToast.getTextOfLatestToast() == "Answer is required" }
        synchronized(backend) {
            answer("Queen")
            // The loader must appear while the reply is still blocked; leaving the block releases
            // the monitor and lets the backend answer.
            waitFor { loader()?.isShowing == true }
        }
        waitFor { shared() != null }
        assertEquals("Queen", backend.answerOf(1))
        // Once the shared sheet exists, the loader must already be dismissed and the question
        // sheet removed.
        assertFalse(loader()!!.isShowing)
        assertNull(sheet())
    }

    @Test
    fun pollAnswerShowsTheSharesOnceRefetched() {
        // showQuestion(7) below adds a section for this question; three options give three poll
        // rows.
        backend.addQuestion(7, "Poll", "Which opener?", options = listOf("Intro", "Anthem", "Ballad"))
        val root = open(activity.showQuestion(7), R.id.btnSendMessage)
        val items = root.findViewById<ViewGroup>(R.id.pollsContainer)
        val close = root.findViewById<View>(R.id.btnClose)
        fun shares() = items.children.map { it.findViewById<TextView>(R.id.txtPollPercentage) }.toList()
        assertEquals(3, items.childCount)
        // Three percentage labels plus the close button, all hidden before any vote is cast.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.GONE), shares().map { it.visibility } + close.visibility)

        // This is set from the event handler, so it records whether the loader was still up when
        // the refresh for question 7 was posted. It stays null if no such event arrives.
        var loaderAtRefresh: Boolean? = null
        // An anonymous object with a @Subscribe method is enough for EventBus to register it.
        val listener = object {
            @Subscribe
            fun onRefresh(event: RefreshQuestion) {
                if (event.id == 7) loaderAtRefresh = loader()?.isShowing
            }
        }
        EventBus.getDefault().register(listener)
        // An option the backend no longer offers is refused; the error ends the loader.
        backend.addQuestion(7, "Poll", "Which opener?", options = listOf("Intro", "Ballad"))
        synchronized(backend) {
            (items.getChildAt(1) as ViewGroup).getChildAt(0).performClick()
            waitFor { loader()?.isShowing == true }
        }
        waitFor { ShadowToast.getTextOfLatestToast() == "Unknown option" }
        assertFalse(loader()!!.isShowing)
        // Restores "Anthem" so that the second vote on row 1 is accepted.
        backend.addQuestion(7, "Poll", "Which opener?", options = listOf("Intro", "Anthem", "Ballad"))
        idle(1000) // past the double-tap guard
        synchronized(backend) {
            (items.getChildAt(1) as ViewGroup).getChildAt(0).performClick()
            waitFor { loader()?.isShowing == true }
        }
        // The close button becoming visible is taken as the sign that the results are on screen.
        waitFor { close.visibility == View.VISIBLE }
        EventBus.getDefault().unregister(listener)

        assertEquals("Anthem", backend.answerOf(7))
        assertEquals(true, loaderAtRefresh)
        assertFalse(loader()!!.isShowing)
        // There is one vote in all, for Anthem: 1 of 1 gives 100%, and the other two rows, with 0
        // of 1, give 0%.
        assertEquals(listOf("0%", "100%", "0%"), shares().map { it.text.toString() })
        // Index 2 of compoundDrawables is the right-hand drawable, the checkmark, which is set
        // only on the chosen row.
        val checkmarks = items.children.map { it.findViewById<TextView>(R.id.txtPoll).compoundDrawables[2] != null }
        assertEquals(listOf(false, true, false), checkmarks.toList())
        close.performClick()
        waitFor { sheet() == null }
    }

    @Test
    fun voiceAnswerRecordsPlaysBackAndUploads() {
        // The application shadow grants and denies the permission for the rest of the test.
        val app = shadowOf(activity.application)
        val root = open(activity.sections.getChildAt(0), R.id.btnRecording)
        val voice = root.findViewById<ViewGroup>(R.id.viewContainer).getChildAt(0) as VoiceAnswerView
        val button = root.findViewById<ImageView>(R.id.btnRecordPlayBack)
        // The test fills this file itself after each start, and its contents are what the upload
        // must send.
        val take = File(activity.externalCacheDir, "audio_record.m4a")
        // Makes the media player shadow report a duration of 7000 ms, with no preparation delay,
        // for that path. The end-time label shows this as 00:07.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.absolutePath), ShadowMediaPlayer.MediaInfo(7000, 0))
        // The resource id the button's current drawable was created from, which tells the record,
        // play and stop icons apart.
        fun icon() = shadowOf(button.drawable).createdFromResId

        // Without the permission the host asks for it, and the grant starts the take.
        button.performClick()
        // The first tap only asks for the permission and leaves the view IDLE.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
        assertEquals(IDLE, voice.state)
        app.grantPermissions(RECORD_AUDIO)
        // Granting the permission alone is not enough; the activity must receive the result for
        // the take to start.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertEquals(RECORDING, voice.state)
        take.writeBytes("first take".toByteArray())

        // A take that reaches 60 s ends as a tap on stop would; a further tap plays it back.
        idle(61_000)
        assertEquals(RECORD_PREVIEW, voice.state)
        // A tap in RECORD_PREVIEW starts playback, which shows the stop icon and the take's
        // duration.
        button.performClick()
        assertEquals("00:07", root.findViewById<TextView>(R.id.txtEndTime).text)
        assertEquals(R.drawable.ic_stop_recording, icon())
        // A tap during playback stops it and puts the play icon back.
        button.performClick()
        assertEquals(R.drawable.ic_play_recording, icon())

        // Recording again drops the take.
        root.findViewById<View>(R.id.btnRecordAgain).performClick()
        assertEquals(IDLE, voice.state)
        // Recording again also deletes the previous take's file.
        assertFalse(take.exists())

        // Refused for good: the microphone dialog leads to the app's settings.
        app.denyPermissions(RECORD_AUDIO)
        // With the permission denied for good, the tap shows the microphone AlertDialog instead of
        // a permission request.
        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        idle() // the dialog's buttons act through its handler
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent names this app through a package: URI.
        assertEquals("package:${activity.packageName}", settings.dataString)

        // Granted: a tap (past the double-tap guard) records, stop previews, send uploads the take.
        app.grantPermissions(RECORD_AUDIO)
        idle(1000)
        button.performClick()
        assertEquals(RECORDING, voice.state)
        take.writeBytes("second take".toByteArray())
        // A second tap ends the take and leaves it in preview.
        button.performClick()
        assertEquals(RECORD_PREVIEW, voice.state)
        root.findViewById<View>(R.id.btnSendVoiceAnswer).performClick()
        waitFor { shared() != null }
        // The answer to question 1 is a file key. The bytes stored under that key must be the
        // second take, since the first was deleted.
        assertArrayEquals("second take".toByteArray(), backend.storedFile(backend.answerOf(1)!!))
        assertNull(sheet())
    }

    /** A recorder that cannot be prepared, as with no writable cache directory. */
    @Implements(MediaRecorder::class)
    class UnpreparableRecorder : ShadowMediaRecorder() {
        @Implementation
        override fun prepare() = throw IOException("no output file")
    }

    /**
     * The permission is granted before the tap, so the tap goes straight to starting a take, which
     * fails in prepare. The view must then stay IDLE and keep the start icon.
     */
    @Test
    @Config(shadows = [UnpreparableRecorder::class])
    fun aTakeThatCannotStartLeavesTheViewIdle() {
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        val root = open(activity.sections.getChildAt(0), R.id.btnRecording)
        val button = root.findViewById<ImageView>(R.id.btnRecordPlayBack)
        button.performClick()
        assertEquals(IDLE, (root.findViewById<ViewGroup>(R.id.viewContainer).getChildAt(0) as VoiceAnswerView).state)
        assertEquals(R.drawable.ic_record_start, shadowOf(button.drawable).createdFromResId)
    }
}

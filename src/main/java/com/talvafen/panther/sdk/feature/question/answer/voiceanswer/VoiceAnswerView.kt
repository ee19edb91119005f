/*
 * A voice-answer widget that moves through three states: idle, recording and previewing a take.
 * Every assignment to state re-renders the child views and rebinds the main button, so each
 * transition goes through the setter. Entering RECORDING starts the recorder and a 60-second
 * countdown. Stopping, by a tap or when the countdown ends, sets RECORD_PREVIEW and then releases
 * the recorder. In preview a MediaPlayer plays the take while a main-thread coroutine polls its
 * position, the send button hands the file path to answerViewInterface, and record-again deletes
 * the file and returns to IDLE.
 */
package com.talvafen.panther.sdk.feature.question.answer.voiceanswer

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.talvafen.commons.extensions.setSafeOnClickListener
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.databinding.VoiceAnswerViewBinding
import com.talvafen.panther.sdk.extensions.gone
import com.talvafen.panther.sdk.extensions.visible
import com.talvafen.panther.sdk.feature.permissions.PermissionHelper
import com.talvafen.panther.sdk.feature.question.answer.callback.AnswerViewInterface
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The color argument tints the progress bar, its thumb, the send button, and the record-again
 * button's text and stroke.
 */
@SuppressLint("ViewConstructor")
class VoiceAnswerView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null,
    val color: Int,
    val voiceAnswerInterface: VoiceAnswerInterface,
    val answerViewInterface: AnswerViewInterface<String>
) :
    LinearLayout(context, attributeSet) {

    private lateinit var binding: VoiceAnswerViewBinding

    private var mediaPlayer: MediaPlayer? = null

    private var countDownTimer: CountDownTimer? = null

    /**
     * Counts countdown ticks in the current take and is reset to 0 when a take starts; the preview
     * shows one less than this count as the take's length.
     */
    private var elapsedSeconds = 0
    private var playbackJob: Job? = null

    /**
     * The setter re-renders even when the value is unchanged, so assigning RECORDING while already
     * recording would start a new take.
     */
    var state: VoiceAnswerState = VoiceAnswerState.IDLE
        set(value) {
            field = value
            renderState()
        }

    /**
     * Checked on each tap rather than cached, so a permission granted later takes effect on the
     * next tap.
     */
    private val hasRecordPermission
        get() = PermissionHelper.hasPermission(context, android.Manifest.permission.RECORD_AUDIO)

    /**
     * Replaced with a new instance by setupRecorder at the start of each take.
     */
    private lateinit var recorder: MediaRecorder

    /**
     * The same cache file is reused for every take, and each new take deletes it first.
     */
    private lateinit var audioFile: File

    /**
     * Rendering at construction shows the idle layout and wires the record button before any state
     * change.
     */
    init {
        binding = VoiceAnswerViewBinding.inflate(LayoutInflater.from(context), this, true)
        recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        audioFile = File(context.externalCacheDir, "audio_record.m4a")
        renderState()
        applyColor()
    }

    private fun renderState() {
        when (state) {
            VoiceAnswerState.IDLE -> renderIdleState()
            VoiceAnswerState.RECORDING -> renderRecordingState()
            VoiceAnswerState.RECORD_PREVIEW -> renderRecordPreviewState()
        }
    }

    private fun renderIdleState() {
        binding.apply {
            txtVoiceAnswerTitle.visible()
            btnRecordPlayBack.visible()
            pbRecording.gone()
            elapsedTimeContainer.gone()
            txtRecordingTime.gone()
            btnRecordAgain.gone()
            btnSendVoiceAnswer.gone()
            btnRecordPlayBack.setImageResource(R.drawable.ic_record_start)
            // Without permission the state stays IDLE and the host is asked for the microphone, so
            // after a grant the user has to tap again.
            btnRecordPlayBack.setSafeOnClickListener {
                if (hasRecordPermission) {
                    state = VoiceAnswerState.RECORDING
                } else {
                    voiceAnswerInterface.onRequestMicrophonePermission()
                }
            }
        }
    }

    private fun renderRecordingState() {
        binding.apply {
            txtVoiceAnswerTitle.gone()
            btnRecordPlayBack.visible()
            pbRecording.visible()
            elapsedTimeContainer.visible()
            txtRecordingTime.visible()
            txtStartTime.gone()
            txtEndTime.gone()
            btnRecordAgain.gone()
            btnSendVoiceAnswer.gone()
        }
        // Runs before the stop listener is bound, because a failed start re-renders IDLE from
        // inside this call.
        startRecording()
        // A recorder that could not start has put the view back to IDLE.
        if (state != VoiceAnswerState.RECORDING) return
        binding.btnRecordPlayBack.setImageResource(R.drawable.ic_record_stop)
        binding.btnRecordPlayBack.setSafeOnClickListener {
            Log.d("VoiceAnswerView stop", "File exists after recording: ${audioFile.exists()}")
            Log.d("VoiceAnswerView stop", "File size: ${audioFile.length()}")
            // Switching state first renders the preview while elapsedSeconds still holds this
            // take's tick count; stopRecording then cancels the countdown.
            state = VoiceAnswerState.RECORD_PREVIEW
            stopRecording()
        }
    }

    @SuppressLint("SetTextI18n", "DefaultLocale")
    private fun renderRecordPreviewState() {
        binding.apply {
            txtVoiceAnswerTitle.gone()
            btnRecordPlayBack.visible()
            pbRecording.visible()
            elapsedTimeContainer.visible()
            txtRecordingTime.gone()
            txtStartTime.visible()
            txtEndTime.visible()
            btnRecordAgain.visible()
            btnSendVoiceAnswer.visible()
            pbRecording.progress = 0
            txtStartTime.text = "00:00"
            // Example: after 6 ticks elapsedSeconds is 6 and this shows 00:05; startPlayback later
            // replaces it with the player's exact duration.
            txtEndTime.text = String.format("00:%02d", elapsedSeconds - 1)
        }

        binding.btnRecordPlayBack.setImageResource(R.drawable.ic_play_recording)
        binding.btnRecordPlayBack.setOnClickListener { v ->
            togglePlayback(v)
        }
        // Playback is stopped before the file is deleted, and IDLE then binds the button to start
        // a new take.
        binding.btnRecordAgain.setSafeOnClickListener {
            stopPlayback()
            discardRecording()
            state = VoiceAnswerState.IDLE
        }
        binding.btnSendVoiceAnswer.setOnClickListener { v ->
            submitRecording(v)
        }

    }

    /**
     * A null player counts as not playing, so after completion or a stop the next tap plays from
     * the beginning.
     */
    private fun togglePlayback(v: View?) {
        if (mediaPlayer?.isPlaying != true) {
            startPlayback()
        } else {
            stopPlayback()
        }
    }

    /**
     * Hands over only the path; the file stays in the cache and the view keeps its current state.
     */
    private fun submitRecording(v: View?) {
        Log.d("VoiceAnswerView", "File exists after recording: ${audioFile.exists()}")
        Log.d("VoiceAnswerView", "File size: ${audioFile.length()}")
        answerViewInterface.onSubmitAnswer(audioFile.absolutePath)
    }

    private fun discardRecording() {
        if (mediaPlayer?.isPlaying == true) stopPlayback()


        audioFile.delete()


        binding.pbRecording.progress = 0
    }

    private fun applyColor() {
        binding.pbRecording.progressTintList = ColorStateList.valueOf(color)
        binding.pbRecording.thumbTintList = ColorStateList.valueOf(color)
        binding.btnSendVoiceAnswer.backgroundTintList = ColorStateList.valueOf(color)
        binding.btnRecordAgain.setTextColor(ColorStateList.valueOf(color))
        binding.btnRecordAgain.strokeColor = ColorStateList.valueOf(color)
    }

    /**
     * The path is built the same way as audioFile, so both point to the same cache file.
     */
    private fun setupRecorder() {
        val output = "${context.externalCacheDir?.absolutePath}/audio_record.m4a"
        val outFile = File(output)
        // A fresh recorder is built for every take because stopRecording releases the previous
        // one, and a released MediaRecorder cannot be prepared again. The one built in init is
        // released here; releasing a released recorder does nothing.
        recorder.release()
        recorder = MediaRecorder()  // Use non-context constructor
        // MediaRecorder needs the source set before the output format, and the format before the
        // output file and encoder.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setOutputFile(outFile.absolutePath)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    }

    @SuppressLint("DefaultLocale")
    private fun startPlayback() {
        mediaPlayer = MediaPlayer().apply {
            setDataSource(audioFile.absolutePath)
            // prepare() is synchronous and blocks the calling thread until the player is ready.
            prepare()
            start()
        }
        // Duration is in milliseconds; for 5400 ms the end label reads 00:05.
        val total = mediaPlayer!!.duration
        binding.txtEndTime.text = String.format(
            "%02d:%02d", (total / 1000) / 60, (total / 1000) % 60
        )
        // The bar's max is the duration in milliseconds, so currentPosition can be used as the
        // progress directly.
        binding.pbRecording.max = total
        binding.btnRecordPlayBack.setImageDrawable(
            ContextCompat.getDrawable(
                context, R.drawable.ic_stop_recording
            )
        )

        // Update the progress bar and elapsed time while playback runs
        playbackJob = CoroutineScope(Dispatchers.Main).launch {
            // The loop ends once the player stops or is set to null, and stopPlayback also cancels
            // the job.
            while (mediaPlayer?.isPlaying == true) {
                val current = mediaPlayer?.currentPosition ?: 0
                binding.pbRecording.progress = current
                val s = current / 1000
                binding.txtStartTime.text = String.format("%02d:%02d", s / 60, s % 60)
                delay(200)
            }
        }

        mediaPlayer?.setOnCompletionListener {
            // For a 5400 ms clip this passes 5400, 0 and 5, which fills the bar and shows 00:05 as
            // the elapsed time.
            onPlaybackComplete(total, total / 1000 / 60, total / 1000 % 60, it)
        }
    }


    private fun startRecording() {
        if (audioFile.exists()) audioFile.delete()
        setupRecorder()

        try {
            // Only an IOException is caught; it releases the recorder and sets IDLE, which
            // renderRecordingState checks afterwards.
            recorder.prepare()
            recorder.start()
        } catch (e: IOException) {
            e.printStackTrace()
            recorder.release()
            state = VoiceAnswerState.IDLE
            return
        }

        // The bar's max matches the 60000 ms countdown, so progress is the elapsed time of the
        // take in milliseconds.
        binding.pbRecording.max = 60000
        elapsedSeconds = 0

        // The countdown caps a take at 60 seconds and ticks once a second. When it finishes, the
        // take ends in RECORD_PREVIEW as a tap on stop would.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            @SuppressLint("DefaultLocale")
            override fun onTick(millisUntilFinished: Long) {
                elapsedSeconds++
                binding.pbRecording.progress = (60000 - millisUntilFinished).toInt()
                // On the third tick this reads 00:02 / 01:00.
                binding.txtRecordingTime.text = String.format("00:%02d / 01:00", elapsedSeconds - 1)
            }

            override fun onFinish() {
                state = VoiceAnswerState.RECORD_PREVIEW
                stopRecording()
            }
        }.start()
    }


    /**
     * Works when no player exists: it still resets the icon and cancels any polling job.
     */
    private fun stopPlayback() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        binding.btnRecordPlayBack.setImageDrawable(
            ContextCompat.getDrawable(
                context, R.drawable.ic_play_recording
            )
        )
        playbackJob?.cancel()
    }

    private fun stopRecording() {
        recorder.stop()
        recorder.release()
        // Cancelling here keeps onFinish from running a second time after a manual stop.
        countDownTimer?.cancel()
    }

    // Taken off the screen, the view stops its playback and an unfinished take.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopPlayback()
        // The recorder is stopped only mid-take, because in the other states it has already been
        // released.
        if (state == VoiceAnswerState.RECORDING) stopRecording()
    }

    /**
     * Called by the completion listener; it moves the bar to its end and shows the full duration
     * as the elapsed time before releasing the player.
     */
    private fun onPlaybackComplete(
        total: Int, minutes: Int, seconds: Int, mediaPlayer: MediaPlayer
    ) {
        binding.pbRecording.progress = total
        binding.txtStartTime.text = String.format("%02d:%02d", minutes, seconds)
        stopPlayback()
    }
}

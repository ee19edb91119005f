/*
 * Shows one question as a timeline section: setup takes the target id from the section's first
 * item and paints the background, then fetches that question. On success it fills the title and
 * body, maps the response to a Question in the section colour, and wires and shows the buttons; on
 * error it hides the section. A button tap checks the stored user type against the question's
 * access level, then either posts a lock event or opens the answer sheet. While registered on
 * EventBus, refresh and open-dialog events carrying this view's id trigger a refetch.
 */
package com.talvafen.panther.sdk.feature.sections.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.talvafen.commons.api.pojo.response.timeline.Section
import com.talvafen.commons.events.LockElementEvent
import com.talvafen.commons.extensions.setSafeOnClickListener
import com.talvafen.commons.managers.BALSharedPreferencesManager
import com.talvafen.commons.rest.Error
import com.talvafen.commons.rest.Success
import com.talvafen.commons.utils.Payload
import com.talvafen.panther.sdk.BALPlayer
import com.talvafen.panther.sdk.commons.ui.widget.BALSectionsView
import com.talvafen.panther.sdk.commons.utils.BALNavigatorUtils
import com.talvafen.panther.sdk.commons.utils.ColorUtils
import com.talvafen.panther.sdk.databinding.QuestionLayoutBinding
import com.talvafen.panther.sdk.extensions.gone
import com.talvafen.panther.sdk.extensions.isVisible
import com.talvafen.panther.sdk.extensions.toDp
import com.talvafen.panther.sdk.extensions.visible
import com.talvafen.panther.sdk.feature.question.api.QuestionRepository
import com.talvafen.panther.sdk.feature.question.api.model.QuestionResponse
import com.talvafen.panther.sdk.feature.question.api.model.mapToQuestionUI
import com.talvafen.panther.sdk.feature.question.dialog.QuestionSheetDialogFragment
import com.talvafen.panther.sdk.feature.question.event.OpenQuestionDialog
import com.talvafen.panther.sdk.feature.question.event.RefreshQuestion
import com.talvafen.panther.sdk.feature.question.model.AnswerType
import com.talvafen.panther.sdk.feature.question.model.Question
import com.talvafen.panther.sdk.options.UserTypeUtils
import com.talvafen.panther.sdk.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.lifecycle.lifecycleScope
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registration on EventBus follows both child add/remove and window attach/detach, so the
 * subscriber methods below fire only while registered.
 */
class QuestionSectionView(
    context: Context
) : BALSectionsView(context) {

    /**
     * Passing this as parent adds the layout's views as children of this view, which runs
     * onViewAdded and registers the subscriber.
     */
    private val binding = QuestionLayoutBinding
        .inflate(LayoutInflater.from(context), this)
    private val questionRepository by lazy { QuestionRepository() }
    /**
     * Stays 0 until setup, or when the section has no items; both event handlers compare incoming
     * ids against it.
     */
    private var targetId: Int = 0
    /**
     * Last response shown, read by the open-dialog handler once its refetch has finished.
     */
    private var questionResponse: QuestionResponse? = null
    /**
     * Lets fetchQuestionData drop a request while an earlier one is still running.
     */
    private var fetchJob: Job? = null

    private fun setBackgroundSectionColor(color: Int) {
        // The second stop is the same colour brightened by a factor of 1.3, giving a left-to-right
        // gradient.
        val lighterColor = ColorUtils.adjustBrightness(color, 1.3f)
        binding.rootContainer.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(color, lighterColor)
        ).apply {
            cornerRadius = 10.toDp().toFloat()
        }
    }

    private fun setupButtonListeners(question: Question) {
        with(binding) {
            // Both buttons change the same Question object, so its answerType is whatever the last
            // tap set; a poll keeps POLLS, any other type becomes MESSAGE.
            btnSendMessage.setSafeOnClickListener {
                if (question.answerType != AnswerType.POLLS)
                    question.answerType = AnswerType.MESSAGE
                handleAnswerClick(question)
            }

            btnRecording.setSafeOnClickListener {
                question.answerType = AnswerType.VOICE_MEMO
                handleAnswerClick(question)
            }
        }
    }

    /**
     * A null response still shows the container with an empty body, but button wiring and
     * visibility are then left as they were.
     */
    private fun showQuestion(questionResponse: QuestionResponse?) = with(binding) {
        rootContainer.visible()
        txtQuestionTitle.text = questionResponse?.title
        tvQuestionBody.text = questionResponse?.questions?.firstOrNull()?.questionText.orEmpty()
        this@QuestionSectionView.questionResponse = questionResponse

        questionResponse?.let {
            val question = it.mapToQuestionUI(resolveColor(section.config?.color))
            setupButtonListeners(question)
            updateButtonVisibility(it, question.answerType)
        }
    }

    private fun fetchQuestionData(onFinish: (() -> Unit)? = null) {
        // An overlapping call returns here, and its onFinish callback never runs.
        if (fetchJob?.isActive == true) return
        // Tied to the activity's lifecycle scope, so the request is cancelled when the activity is
        // destroyed.
        fetchJob = activity.lifecycleScope.launch {
            val apiResult = questionRepository.getQuestionById(targetId)
            // View updates must run on the main thread, whatever thread the repository returned
            // on.
            withContext(Dispatchers.Main) {
                when (apiResult) {
                    is Success -> {
                        binding.rootContainer.visible()
                        showQuestion(apiResult.data)
                        onFinish?.invoke()
                    }

                    is Error -> {
                        // A failed fetch hides the whole section, including any question shown
                        // before.
                        binding.rootContainer.gone()
                    }
                }
            }
        }
    }

    private fun applySection(section: Section) {
        // Must run before fetchQuestionData, which requests by this id.
        targetId = section.items?.firstOrNull()?.target_id ?: 0
        setBackgroundSectionColor(resolveColor(section.config?.color))
    }

    private fun sendLockEvent(question: Question, userType: String) {
        // The payload carries targetId, and payment permission counts only when paymentAllowed is
        // non-null and true.
        EventBus.getDefault().post(
            LockElementEvent(
                BALPlayer.paymentAllowed?.isPaymentAllowed == true,
                UserTypeUtils.mapItemType(question.accessLevel),
                userType,
                question.accessLevel,
                true,
                Payload.AnswerQuestionPayload(
                    targetId
                )
            )
        )
    }

    private fun openQuestionSheet(question: Question) {
        BALNavigatorUtils.showBottomSheetDialog(
            activity,
            QuestionSheetDialogFragment(question)
        )
    }

    private fun handleAnswerClick(question: Question) {
        val userType =
            BALSharedPreferencesManager.getString("user_type", "")

        // A locked question posts the lock event and never opens the sheet.
        if (!UserTypeUtils.isItemUnlocked(userType, question.accessLevel)) {
            sendLockEvent(question, userType)
            return
        }
        openQuestionSheet(question)
    }

    override fun setup(section: Section) {
        // The base setup runs first, then the id and colour are stored, and only then does the
        // fetch start.
        super.setup(section)
        applySection(section)
        fetchQuestionData()
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse, e.g. "red123";
     * a null colour falls back to the balAccent resource.
     */
    private fun resolveColor(color: String?): Int = color?.let(Color::parseColor) ?: context.getColor(R.color.balAccent)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshQuestion(event: RefreshQuestion) {
        if (targetId == event.id) {
            fetchQuestionData()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOpenQuestionDialog(event: OpenQuestionDialog) {
        if (targetId == event.id) {
            fetchQuestionData {
                // Maps the freshly stored response again, so the sheet gets a new Question rather
                // than the one the buttons changed.
                questionResponse?.let { openQuestionSheet(it.mapToQuestionUI(resolveColor(section.config?.color))) }
            }
        }
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        // EventBus throws if the same subscriber registers twice, hence the check here and on
        // attach.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        // Any child removal stops all event delivery until a child is added or the view is
        // attached again.
        EventBus.getDefault().unregister(this)
    }

    // A view taken off the window stops listening until it is attached again.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    private fun updateButtonVisibility(
        questionResponse: QuestionResponse,
        answerType: AnswerType
    ) {
        // Worked cases: MESSAGE shows the text-answer label; POLLS shows the see-result label if
        // the first question has a userAnswer, otherwise the poll label; VOICE_MEMO hides this
        // button.
        binding.btnSendMessage.run {
            text = if (answerType == AnswerType.MESSAGE) {
                context.getString(R.string.question_text_answer_button)
            } else if (questionResponse.questions?.firstOrNull()?.userAnswer != null) {
                context.getString(R.string.question_poll_see_result_button)
            } else {
                context.getString(R.string.question_poll_button)
            }
            setVisibleOrGone(this, answerType == AnswerType.MESSAGE || answerType == AnswerType.POLLS)
        }

        // Recording shows for VOICE_MEMO, or for MESSAGE when voiceMessageEnabled is true; a poll
        // hides it.
        setVisibleOrGone(
            binding.btnRecording,
            (questionResponse.voiceMessageEnabled && answerType == AnswerType.MESSAGE) || answerType == AnswerType.VOICE_MEMO
        )

        // The WhatsApp button is always hidden here, so only the other two decide the expansion
        // below.
        binding.btnWhatsapp.gone()

        // The recording button fills the row when it is the only visible button
        val shouldExpandRecording = binding.btnRecording.isVisible && !binding.btnSendMessage.isVisible && !binding.btnWhatsapp.isVisible

        // Assumes a LinearLayout parent, otherwise the cast throws ClassCastException; for
        // VOICE_MEMO the weight becomes 1, otherwise 0.
        binding.btnRecording.layoutParams = (binding.btnRecording.layoutParams as LinearLayout.LayoutParams).apply {
            weight = if (shouldExpandRecording) 1f else 0f
        }
    }
}

/**
 * Gone removes the view from layout rather than just hiding it.
 */
fun setVisibleOrGone(view: View, visible: Boolean) {
    if (visible) view.visible() else view.gone()
}

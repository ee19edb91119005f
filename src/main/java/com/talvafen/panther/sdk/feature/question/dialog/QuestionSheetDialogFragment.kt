package com.talvafen.panther.sdk.feature.question.dialog

import android.Manifest
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.viewbinding.ViewBinding
import com.talvafen.commons.utils.BALDialogUtils
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.commons.ui.fragment.BALBaseBottomSheetDialogFragment
import com.talvafen.panther.sdk.commons.ui.widget.LoadingDialog
import com.talvafen.panther.sdk.commons.utils.BALNavigatorUtils
import com.talvafen.panther.sdk.databinding.FragmentQuestionSheetDialogBinding
import com.talvafen.panther.sdk.extensions.startMicrophoneSettings
import com.talvafen.panther.sdk.feature.permissions.PermissionHelper
import com.talvafen.panther.sdk.feature.question.answer.callback.AnswerViewInterface
import com.talvafen.panther.sdk.feature.question.answer.polls.PollsAnswerView
import com.talvafen.panther.sdk.feature.question.answer.textanswer.TextAnswerView
import com.talvafen.panther.sdk.feature.question.answer.voiceanswer.VoiceAnswerInterface
import com.talvafen.panther.sdk.feature.question.answer.voiceanswer.VoiceAnswerState
import com.talvafen.panther.sdk.feature.question.answer.voiceanswer.VoiceAnswerView
import com.talvafen.panther.sdk.feature.question.api.model.mapToQuestionUI
import com.talvafen.panther.sdk.feature.question.dialog.vm.QuestionAnswerViewModel
import com.talvafen.panther.sdk.feature.question.event.RefreshQuestion
import com.talvafen.panther.sdk.feature.question.model.AnswerType
import com.talvafen.panther.sdk.feature.question.model.Question
import org.greenrobot.eventbus.EventBus

/**
 * QuestionSheetDialogFragment is a bottom sheet dialog fragment that allows users to answer a question.
 * It supports different answer types: text, multiple choice, and voice.
 *
 * @param question The question to be answered
 */
class QuestionSheetDialogFragment() :
    BALBaseBottomSheetDialogFragment() {

    // The question travels in the arguments, so the fragment manager can recreate the sheet.
    constructor(question: Question) : this() {
        arguments = bundleOf("question" to question)
    }

    private val question by lazy { requireArguments().getSerializable("question") as Question }

    private lateinit var viewBinding: FragmentQuestionSheetDialogBinding
    private lateinit var loadingDialog: LoadingDialog

    private lateinit var voiceAnswerView: VoiceAnswerView
    private lateinit var textAnswerView: TextAnswerView
    private lateinit var pollsAnswerView: PollsAnswerView

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * fragment is created. Recording starts only on grant, and a denial leaves the view unchanged.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                startRecording()
            }
        }

    /**
     * Returns the view binding for the dialog layout.
     */
    override fun binding(): ViewBinding {
        viewBinding = FragmentQuestionSheetDialogBinding.inflate(layoutInflater, containerGroup, false)
        return viewBinding
    }

    /**
     * Configures the view after it has been created.
     * Sets up the loading dialog, observes view model data, sets the question title,
     * and renders the appropriate answer UI based on the question type.
     */
    override fun configureView() {
        super.configureView()

        // Created here rather than at construction because requireActivity() throws before the
        // fragment is attached.
        loadingDialog = LoadingDialog(requireActivity())

        observeViewModel()
        viewBinding.txtQuestionTitle.text = question.text

        renderAnswerUI()
    }

    /**
     * Shows a bottom sheet dialog indicating an answer has been shared.
     *
     * @param color The color to be used in the shared answer sheet
     */
    fun showAnswerSharedSheet(color: Int) {
        val answerSharedSheetDialog = AnswerSharedSheetDialogFragment(color)
        BALNavigatorUtils.showBottomSheetDialog(requireActivity(), answerSharedSheetDialog)
    }

    //observe view model
    private fun observeViewModel() {

        //handle errors
        viewModel.errors.observe(this) {
            // A failed poll answer or refetch brings no refreshed question to end the loader.
            loadingDialog.dismiss()
            Toast.makeText(requireActivity(), it.toString(), Toast.LENGTH_SHORT).show()
        }

        //show loading
        viewModel.showProgress.observe(this) {
            if (it) loadingDialog.show()
            else {
                // Polls keep the loader up after posting, since a refetch follows. The
                // refreshedQuestion observer dismisses it.
                if (question.answerType != AnswerType.POLLS)
                    loadingDialog.dismiss()
            }
        }

        //question answered
        viewModel.questionAnswered.observe(this) {

            when (question.answerType) {
                // Voice and text answers close this sheet and show the shared confirmation in the
                // question's color.
                AnswerType.VOICE_MEMO, AnswerType.MESSAGE -> {
                    dismiss()
                    showAnswerSharedSheet(question.color)
                }

                // Poll sheets stay open. Other listeners are told to refresh, and the question is
                // refetched to show its updated state.
                AnswerType.POLLS -> {
                    EventBus.getDefault().post(RefreshQuestion(question.id))
                    viewModel.fetchQuestionData(question.id)
                }

                else -> {}
            }
        }

        //refresh question for polls
        viewModel.refreshedQuestion.observe(this) {
            // Ends the loading left showing for a poll answer by the showProgress observer.
            loadingDialog.dismiss()

            pollsAnswerView.setupPollsView(it.mapToQuestionUI(question.color))
        }
    }

    // Render polls answer UI components
    private fun renderPollsAnswerUI() {
        pollsAnswerView = PollsAnswerView(
            requireContext(),
            null,
            question,
            AnswerViewInterface {
                // Poll answers go through the text-answer call. The second callback closes the
                // sheet.
                viewModel.postTextAnswer(question.id, it)
            },
            {
                dismiss()
            }
        )
        // Each render clears the container first so only one answer view is attached.
        viewBinding.viewContainer.removeAllViews()
        viewBinding.viewContainer.addView(
            pollsAnswerView
        )
    }

    // Handle text answer UI components
    private fun renderTextAnswerUI() {
        textAnswerView = TextAnswerView(
            requireContext(),
            null,
            question.color,
            AnswerViewInterface { value ->
                if (value.isNotEmpty()) {
                    viewModel.postTextAnswer(question.id, value)
                }
            })
        viewBinding.viewContainer.removeAllViews()
        viewBinding.viewContainer.addView(textAnswerView)
    }

    // Render answer UI based on question type
    private fun renderAnswerUI() {
        // Other answer types render nothing here.
        when (question.answerType) {
            AnswerType.POLLS -> {
                renderPollsAnswerUI()
            }

            AnswerType.VOICE_MEMO -> {
                renderVoiceAnswerUI()
            }

            AnswerType.MESSAGE -> {
                renderTextAnswerUI()
            }

            else -> {}
        }
    }

    //render voice answer UI component
    private fun renderVoiceAnswerUI() {
        voiceAnswerView = VoiceAnswerView(
            requireContext(),
            null,
            question.color,
            object : VoiceAnswerInterface {
                override fun onRequestMicrophonePermission() {
                    requestMicrophonePermission()
                }
            },
            AnswerViewInterface {
                viewModel.postVoiceAnswer(question.id, it)
            })
        viewBinding.viewContainer.removeAllViews()
        viewBinding.viewContainer.addView(voiceAnswerView)
    }

    // Request microphone permission for voice recording
    private fun requestMicrophonePermission() {
        // The first callback shows the settings dialog. The second receives the permission string
        // and launches the system request.
        PermissionHelper.checkPermission(
            requireActivity(),
            Manifest.permission.RECORD_AUDIO,
            "ask_microphone_permission",
            {
                showMicrophoneAccessRequiredDialog()
            },
            { permission ->
                permissionLauncher.launch(permission)
            }
        )
    }

    // Show a dialog to inform the user about microphone access requirement
    private fun showMicrophoneAccessRequiredDialog() {
        BALDialogUtils.showDialog(
            requireContext(),
            getString(R.string.permission_microphone_title),
            getString(R.string.permission_microphone_message),
            null,
            null,
            getString(R.string.cancel),
            getString(R.string.go_to_settings_label),
            false,
            false,
            R.drawable.ic_permission_recording,
            {
                // Cancel pops the current navigation destination.
                findNavController().popBackStack()
            },
            {
                startMicrophoneSettings()
            }
        )
    }

    private val viewModel: QuestionAnswerViewModel by viewModels()

    /**
     * Reached only from the permission callback, which only the voice view can trigger, so
     * voiceAnswerView is set by then.
     */
    private fun startRecording() {
        voiceAnswerView.state = VoiceAnswerState.RECORDING
    }
}

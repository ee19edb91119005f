/*
 * Loads a question and submits text or voice answers to it, publishing the outcomes as LiveData
 * for a UI to observe. Each public method launches a coroutine in viewModelScope, calls
 * QuestionRepository, and maps Success or Error onto one stream: question data, an answered flag
 * or an error message. Both post methods run on the IO dispatcher inside isBallSessionValidSuspend
 * and raise a progress flag around the request, while fetching shows no progress.
 */
package com.talvafen.panther.sdk.feature.question.dialog.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.talvafen.commons.rest.Error
import com.talvafen.commons.rest.Success
import com.talvafen.panther.sdk.commons.ui.viewmodel.BaseViewModel
import com.talvafen.panther.sdk.extensions.SingleLiveEvent
import com.talvafen.panther.sdk.feature.question.api.QuestionRepository
import com.talvafen.panther.sdk.feature.question.api.model.Answers
import com.talvafen.panther.sdk.feature.question.api.model.PostAnswer
import com.talvafen.panther.sdk.feature.question.api.model.QuestionResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuestionAnswerViewModel : BaseViewModel() {

    private val repository = QuestionRepository()

    private val progress = MutableLiveData<Boolean>()
    val showProgress: LiveData<Boolean> = progress

    private val answered = MutableLiveData<Boolean>()
    val questionAnswered: MutableLiveData<Boolean> = answered

    /**
     * All three methods send their Error messages to this one stream.
     */
    private val errorEvent = SingleLiveEvent<String>()
    val errors: LiveData<String> = errorEvent

    private val questionData = MutableLiveData<QuestionResponse>()
    val refreshedQuestion: MutableLiveData<QuestionResponse> = questionData

    fun fetchQuestionData(questionId: Int) {
        viewModelScope.launch {
            // The launch has no dispatcher argument, so this runs on viewModelScope's main
            // dispatcher.
            val result = repository.getQuestionById(questionId)
            withContext(Dispatchers.Main) {
                when (result) {
                    is Success -> {
                        questionData.postValue(result.data)
                    }

                    is Error -> {
                        errorEvent.postValue(result.message)
                    }
                }
            }
        }
    }

    fun postTextAnswer(questionId: Int, textAnswer: String) {
        // Called from an IO thread, so every update below must use postValue rather than setValue.
        viewModelScope.launch(Dispatchers.IO) {
            isBallSessionValidSuspend {
                progress.postValue(true)
                val result = repository.postTextAnswer(questionId, PostAnswer(Answers(textAnswer)))
                // Cleared before the result is checked, so the progress flag drops on both Success
                // and Error.
                progress.postValue(false)
                when (result) {
                    is Success -> {
                        // Only true is ever posted, so observers see the flag set but never reset.
                        answered.postValue(true)
                    }

                    is Error -> {
                        errorEvent.postValue(result.message)
                    }
                }
            }

        }
    }

    fun postVoiceAnswer(questionId: Int, filePath: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isBallSessionValidSuspend {
                progress.postValue(true)
                val result = repository.postUploadVoiceAnswer(questionId, filePath)
                progress.postValue(false)
                when (result) {
                    is Success -> {
                        answered.postValue(true)
                    }

                    is Error -> {
                        // Fall back to a generic message when the error carries none
                        result.message.let {
                            // A null or empty message, such as "", becomes "Something went
                            // wrong!"; any other text, such as "timeout", is posted unchanged.
                            if (!it.isNullOrEmpty()) {
                                errorEvent.postValue(it)
                            } else errorEvent.postValue("Something went wrong!")
                        }
                    }
                }
            }

        }
    }

}

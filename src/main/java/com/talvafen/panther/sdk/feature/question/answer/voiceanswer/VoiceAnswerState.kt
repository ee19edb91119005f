/*
 * The stages of a voice answer: idle, recording, or previewing the recording.
 */
package com.talvafen.panther.sdk.feature.question.answer.voiceanswer

enum class VoiceAnswerState {
    IDLE, RECORDING, RECORD_PREVIEW
}

/*
 * Lets a voice answer view ask its host for microphone permission.
 */
package com.talvafen.panther.sdk.feature.question.answer.voiceanswer

interface VoiceAnswerInterface {
    fun onRequestMicrophonePermission()
}

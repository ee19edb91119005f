/*
 * Payloads that LockElementEvent carries; answering carries an id.
 */
package com.talvafen.commons.utils

/**
 * What the user was about to do when an element turned out locked.
 */
sealed class Payload {
    data class AnswerQuestionPayload(val id: Int) : Payload()
}

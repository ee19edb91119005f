/*
 * A lambda can implement this, since only onAnswer is abstract.
 */
package com.talvafen.panther.sdk.feature.question.answer.callback

/**
 * The answer a view gives. A view that first previews its answer calls onSubmitAnswer when the
 * user sends it; both reach the same handler.
 */
fun interface AnswerViewInterface<T> {
    fun onAnswer(answer: T)

    fun onSubmitAnswer(answer: T) = onAnswer(answer)
}

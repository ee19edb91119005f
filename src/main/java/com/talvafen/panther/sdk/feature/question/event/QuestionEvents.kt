package com.talvafen.panther.sdk.feature.question.event

/** The question with this id changed on the backend; views showing it refetch. */
data class RefreshQuestion(val id: Int)

/** Open the answer sheet of the question with this id (after a registration, say). */
data class OpenQuestionDialog(val id: Int, val refresh: Boolean)

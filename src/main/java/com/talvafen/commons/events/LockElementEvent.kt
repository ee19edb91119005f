package com.talvafen.commons.events

import com.talvafen.commons.utils.Payload

/**
 * Posted when the user taps an element that their user type does not unlock; the host decides
 * how to unlock it (payment, registration).
 */
data class LockElementEvent(
    val paymentAllowed: Boolean,
    val itemType: String,
    val userType: String,
    val accessLevel: String,
    val showLockDialog: Boolean,
    val payload: Payload,
)

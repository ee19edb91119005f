/*
 * Global mutable SDK settings that the host writes. By default, phone verification is off and
 * payment is unknown.
 */
package com.talvafen.panther.sdk

/**
 * The SDK's settings, set by the host app.
 */
object BALPlayer {

    /** When true, a registered phone is verified with an SMS code before it counts. */
    var phoneVerificationEnabled: Boolean = false

    /** Whether the host lets the user pay to unlock elements; null when unknown. */
    var paymentAllowed: PaymentAllowed? = null

    data class PaymentAllowed(val isPaymentAllowed: Boolean)
}

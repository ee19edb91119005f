/*
 * Identifies the item, by type and id, that a registration flow returns to.
 */
package com.talvafen.panther.sdk.feature.login.utils

/** What the user was doing when a registration flow started, to resume it afterwards. */
data class PayloadLogin(val type: PayloadType, val id: Int)

enum class PayloadType {
  QUESTION
}

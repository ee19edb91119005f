/*
 * Compares a user type and an item's access level by their position on a shared ordered scale.
 */
package com.talvafen.panther.sdk.options

/**
 * User types and access levels share one ordered scale: an anonymous user reaches free items, a
 * registered user also registered ones, a premium user everything.
 */
object UserTypeUtils {

    private val userTypes = listOf("anonymous", "registered", "premium")
    /**
     * For example, user "registered" (1) against level "premium" (2) is locked, since 1 < 2. The
     * lookups are exact and case-sensitive, so "Premium" is unknown and ranks 0.
     */
    private val accessLevels = listOf("free", "registered", "premium")

    const val ITEM_TYPE_FREE = "FREE"
    const val ITEM_TYPE_REGISTER = "REGISTER"
    const val ITEM_TYPE_PAYMENT = "PAYMENT"

    /** An unknown or empty user type counts as anonymous, an unknown access level as free. */
    fun isItemUnlocked(userType: String, accessLevel: String): Boolean =
        userTypes.indexOf(userType).coerceAtLeast(0) >= accessLevels.indexOf(accessLevel).coerceAtLeast(0)

    /** What unlocks an item of this access level: nothing, a registration or a payment. */
    fun mapItemType(accessLevel: String): String = when (accessLevel) {
        "registered" -> ITEM_TYPE_REGISTER
        "premium" -> ITEM_TYPE_PAYMENT
        else -> ITEM_TYPE_FREE
    }
}

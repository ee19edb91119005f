/*
 * Results of the address and phone registration steps.
 */
package com.talvafen.panther.sdk.feature.login.events

data class AddressRegisteredEvent(val hasBeenRegistered: Boolean)

data class PhoneRegisteredEvent(val hasBeenRegistered: Boolean)

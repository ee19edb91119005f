/*
 * Login form flows; REGISTER is the only value defined.
 */
package com.talvafen.panther.sdk.commons.utils

/** Which flow a login form belongs to. */
enum class FormType {
    REGISTER
}

/*
 * Gives the app group path that every user-data request URL starts with.
 */
package com.talvafen.commons.api.endpoint

object BALEndPoints {
    /** Path of the app group that every question URL starts with; set by the host app. */
    var appGroup: String = ""
}

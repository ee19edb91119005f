/*
 * Colour math done in HSV space.
 */
package com.talvafen.panther.sdk.commons.utils

import android.graphics.Color

object ColorUtils {

    /** The color with its HSV value multiplied by factor (capped at full brightness). */
    fun adjustBrightness(color: Int, factor: Float): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // For example, a value of 0.8 times 1.5 gives 1.2, capped to 1; a factor below 1 darkens.
        hsv[2] = (hsv[2] * factor).coerceAtMost(1f)
        return Color.HSVToColor(Color.alpha(color), hsv)
    }
}

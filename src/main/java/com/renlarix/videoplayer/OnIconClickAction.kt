/*
 * Singleton function object whose invocation does nothing and just returns Unit.
 */
package com.renlarix.videoplayer

internal object OnIconClickAction : () -> Unit {
    override fun invoke(): Unit = Unit
}

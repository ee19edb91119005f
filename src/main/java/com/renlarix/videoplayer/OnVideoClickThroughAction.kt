/*
 * One shared callable instance that ignores each call and returns Unit.
 */
package com.renlarix.videoplayer

internal object OnVideoClickThroughAction : () -> Unit {
    override fun invoke(): Unit = Unit
}

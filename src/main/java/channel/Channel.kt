/*
 * Callback interfaces for channel method calls and for replies to key events.
 */
package channel

import common.MethodInvocation
import reply.MethodResult

fun interface MethodHandler {
    fun onMethodCall(call: MethodInvocation, result: MethodResult)
}

/** Hears the engine's reply to a key event. */
fun interface ReplyListener {
    fun onKeyEvent(reply: Any?)
}

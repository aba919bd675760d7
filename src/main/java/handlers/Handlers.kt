/*
 * Small callbacks: one that releases a surface whatever result it gets, and one told whether a key
 * event was handled.
 */
package handlers

import android.view.Surface
import java.util.function.Consumer

/** Kind 3 releases surface [target] once the camera is done with it. */
class SurfaceReleaseConsumer(private val kind: Int, private val target: Any) : Consumer<Any?> {
    /**
     * The result is ignored. target must be a Surface, or the cast throws.
     */
    override fun accept(result: Any?) = (target as Surface).release()
}

/** Told whether the framework handled a key event. */
fun interface KeyEventResponder {
    fun onHandled(handled: Boolean)
}

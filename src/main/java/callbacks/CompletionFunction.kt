/*
 * Turns a coroutine completion cause into the end of a completer, or else applies a plain function
 * to the input.
 */
package callbacks

import completer.Completer
import java.util.concurrent.CancellationException

/** Kind 5 ends completer [target] as a job ended: normally, cancelled or failed. Other kinds apply function [target]. */
class CompletionFunction(private val kind: Int, private val target: Any) {
    operator fun invoke(input: Any?): Any? {
        if (kind != 5) {
            @Suppress("UNCHECKED_CAST")
            return (target as (Any?) -> Any?)(input)
        }
        val completer = target as Completer
        return when (input) {
            // A null cause means the job finished normally. A CancellationException cancels the
            // future, and any other cause fails it with that cause.
            null -> completer.set(null)
            is CancellationException -> completer.setCancelled()
            else -> completer.setException(input as Throwable)
        }
    }
}

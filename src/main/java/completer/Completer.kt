/*
 * Pairs a future with the calls that end it, and defines a callback type that receives such a
 * completer.
 */
package completer

import listenable.ListenableResult

/** Ends the future it was made for. */
class Completer(@JvmField val future: ListenableResult) {
    fun set(value: Any?) = future.complete(value)

    fun setException(error: Throwable) = future.completeExceptionally(error)

    /**
     * Passing false means a running task is not interrupted. Like set and setException, this has
     * no effect once the future has ended.
     */
    fun setCancelled() = future.cancel(false)
}

/** Attaches a completer to whatever will end its future; the answer labels the future. */
fun interface CompleterResolver {
    fun attachCompleter(completer: Completer): Any
}

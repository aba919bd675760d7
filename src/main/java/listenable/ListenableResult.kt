/*
 * Extends CompletableFuture with a label that toString shows and with a listener hook that runs on
 * an executor.
 */
package listenable

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/** A future that ends with a result, a failure or a cancellation, and then runs its listeners on their executors. */
class ListenableResult : CompletableFuture<Any?>() {
    @Volatile
    var label: Any? = null

    fun addListener(executor: Executor, listener: Runnable) {
        // whenCompleteAsync runs the listener through executor after completion. It also runs it
        // if the future had already ended.
        whenCompleteAsync({ _, _ -> listener.run() }, executor)
    }

    override fun toString() = "${super.toString()}[$label]"
}

/*
 * Helpers that chain ListenableResult futures: a shared null future that is already finished,
 * forwarding a future's end to a completer, and a wrapper whose cancellation does not reach its
 * source.
 */
package futureutils

import app.camera.PluginCallbackAdapter
import compat.DirectExecutor
import compat.FutureFactory
import completer.Completer
import listenable.ListenableResult
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

object ImmediateFuture {
    @JvmField
    val NULL_FUTURE = ListenableResult().apply { complete(null) }
}

object FutureChains {
    /** Passes the end of [input] on to [completer]; a cancellation of the completer's future reaches [input] only when [cancelInput]. */
    fun propagate(cancelInput: Boolean, input: ListenableResult, completer: Completer, executor: Executor) {
        // Runs on executor once input ends in any way.
        input.addListener(executor) {
            // Checked first because get on a cancelled future throws CancellationException, which
            // is not an ExecutionException.
            if (input.isCancelled) {
                completer.setCancelled()
            } else {
                try {
                    completer.set(input.get())
                } catch (e: ExecutionException) {
                    // Unwraps the ExecutionException so that the completer fails with the original
                    // cause.
                    completer.setException(e.cause ?: e)
                }
            }
        }
        // The direct executor carries a cancellation to input at once, on the thread that
        // cancelled.
        if (cancelInput) completer.future.addListener(DirectExecutor.get()) { if (completer.future.isCancelled) input.cancel(false) }
    }

    /** A future with the result or failure of [future], whose own cancellation leaves [future] running. */
    fun nonCancellationPropagating(future: ListenableResult) = FutureFactory.create(PluginCallbackAdapter(6, future))
}

fun interface AsyncTransform {
    fun apply(input: Any?): ListenableResult
}

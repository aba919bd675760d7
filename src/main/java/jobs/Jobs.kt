/*
 * Bridges coroutine jobs to futures and launches the camera-id fetch task in a scope.
 */
package jobs

import app.camera.PluginCallbackAdapter
import callbacks.CompletionFunction
import compat.FutureFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import listenable.ListenableResult
import pipe.FetchDataTask
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class JobHandle(@JvmField val job: Job) {
    fun onCompletion(function: CompletionFunction) {
        // invokeOnCompletion passes null for a normal end and the cause otherwise, which
        // CompletionFunction kind 5 maps onto a completer.
        job.invokeOnCompletion { function(it) }
    }

    /** A future that completes, fails or is cancelled as the job ends. */
    fun asListenableFuture(): ListenableResult = FutureFactory.create(PluginCallbackAdapter(12, this))
}

/**
 * With defaults 1, context may be null, and EmptyCoroutineContext adds nothing, so the scope's own
 * context applies. With defaults 0, context must be non-null, or !! throws.
 */
object JobLauncher {
    /** Launches [task] in [scope]; bit 1 of [defaults] keeps the scope's own context instead of [context]. */
    fun launch(scope: CoroutineScope, context: CoroutineContext?, task: FetchDataTask, defaults: Int): Job =
        scope.launch(if (defaults and 1 != 0) EmptyCoroutineContext else context!!) { task.run() }
}

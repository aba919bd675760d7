/*
 * Small platform helpers: a permission check for this process, a future factory, a direct
 * executor, logging shortcuts and a counter of discarded images.
 */
package compat

import android.content.Context
import android.os.Process
import android.util.Log
import completer.Completer
import completer.CompleterResolver
import listenable.ListenableResult
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

object Permissions {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    fun check(context: Context, permission: String): Int = context.checkPermission(permission, Process.myPid(), Process.myUid())
}

object FutureFactory {
    /** A new future whose completer goes to [resolver]; what the resolver returns labels the future, and what it throws fails it. */
    fun create(resolver: CompleterResolver): ListenableResult {
        val future = ListenableResult()
        try {
            // The completer exists before the resolver sees it, so the resolver may end the future
            // at once. The label is assigned only after the resolver returns.
            future.label = resolver.attachCompleter(Completer(future))
        } catch (e: Exception) {
            // A resolver that throws leaves no label, and the future fails with that exception. If
            // the resolver had already completed the future, this second completion has no effect.
            future.completeExceptionally(e)
        }
        return future
    }
}

object DirectExecutor {
    /**
     * Runs each task at once, on the calling thread.
     */
    private val INSTANCE = Executor { it.run() }

    fun get(): Executor = INSTANCE
}

object CameraLog {
    private const val TAG = "CameraX"

    /**
     * Only this check uses TAG. debug and warn log under whatever tag the caller passes.
     */
    fun isErrorEnabled() = Log.isLoggable(TAG, Log.ERROR)

    fun debug(tag: String, message: String) = Log.d(tag, message)

    fun warn(tag: String, message: String) = Log.w(tag, message)
}

object Diagnostics {
    @JvmField
    val discardedImages = AtomicInteger()

    /**
     * Returns the count after the increment.
     */
    fun onImageDiscarded() = discardedImages.incrementAndGet()
}

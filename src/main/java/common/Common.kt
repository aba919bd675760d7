/*
 * Holds the shape of a channel call, and a Runnable whose kind picks one of three jobs.
 */
package common

import android.os.HandlerThread
import cameracore.CameraRegistry
import cameraoptions.ResultRelay
import completer.Completer

/** A channel call from the Dart side. */
class MethodInvocation(@JvmField val method: String?, @JvmField val arguments: Any?)

/**
 * Kind 17: the capture timeout, which quits the capture thread [owner] and delivers null. Kind 2: ends the
 * shutdown completer. Kind 9: ends the release of camera [target] in registry [owner].
 */
class TaskRunnable(private val owner: Any, private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            // quitSafely lets messages that are already due run before the thread stops.
            // Delivering null then lets the relay answer even when no photo came.
            17 -> {
                (owner as HandlerThread).quitSafely()
                (target as ResultRelay).deliver(null)
            }
            2 -> (target as Completer).set(null)
            else -> {
                val registry = owner as CameraRegistry
                // The last camera to finish completes the registry's release future, which is then cleared.
                val done = synchronized(registry.lock) {
                    // Removing a camera that is not in the set does nothing. The emptiness check
                    // still runs, so a second run for the last camera finds an empty set and a
                    // null completer.
                    registry.releasingCameras.remove(target)
                    if (registry.releasingCameras.isNotEmpty()) null else registry.releaseCompleter.also {
                        registry.releaseCompleter = null
                        registry.releaseFuture = null
                    }
                }
                // set runs after the lock is released, so nothing the completion triggers holds
                // registry.lock.
                done?.set(null)
            }
        }
    }
}

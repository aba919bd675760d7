/*
 * Lists the device's camera ids and hands the list to a completer. FetchDataTask switches to the
 * given context for the CameraManager call. It maps cancellation and failures onto the completer,
 * and rethrows cancellation so the coroutine still ends as cancelled.
 */
package pipe

import android.hardware.camera2.CameraManager
import app.camera.PluginCallbackAdapter
import capture.ImageCaptureBuffer
import compat.FutureFactory
import completer.Completer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import listenable.ListenableResult
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Finds which cameras are present, in [scope]. */
class PresenceFetcher(@JvmField val scope: CoroutineScope, private val manager: CameraManager) {
    /**
     * cameraIdList can throw CameraAccessException, which run turns into a failed future.
     */
    fun cameraIds(): List<String> = manager.cameraIdList.toList()

    /** A future of the camera ids that the CameraManager lists. */
    fun fetch(): ListenableResult = FutureFactory.create(PluginCallbackAdapter(1, this))
}

/** Fetches the camera ids for [completer], in [context] when one is given. */
class FetchDataTask(private val fetcher: PresenceFetcher, private val completer: Completer, private val context: CoroutineContext?) {
    suspend fun run() {
        try {
            // With EmptyCoroutineContext, withContext stays in the caller's context.
            completer.set(withContext(context ?: EmptyCoroutineContext) { fetcher.cameraIds() })
        } catch (e: CancellationException) {
            completer.setCancelled()
            // Rethrown so that the coroutine is still seen as cancelled.
            throw e
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}

class PipeImageSession(@JvmField val buffer: ImageCaptureBuffer)

/*
 * Holds captured frames in a deque that lock guards.
 */
package capture

import app.camera.CameraImage
import cameracore.ImageAvailableListener
import java.util.ArrayDeque

/** The newest settled frames, newest first. */
class ImageCaptureBuffer {
    @JvmField
    val lock = Any()

    @JvmField
    val images = ArrayDeque<CameraImage>()

    /** Whoever takes frames from this buffer; while one is set, evicted frames are closed. */
    @Volatile
    @JvmField
    var listener: ImageAvailableListener? = null

    /**
     * The newest frames sit at the front, so the last one is the oldest. removeLast throws
     * NoSuchElementException when the deque is empty.
     */
    fun removeOldest(): CameraImage = images.removeLast()
}

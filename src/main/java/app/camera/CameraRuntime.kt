/*
 * Holds the camera runtime's shared parts and the small types the camera side passes around.
 * CameraRuntime builds a registry, an availability monitor that starts listening as soon as it is
 * made, and an orientation tracker made only when first read. OrientationTracker turns raw degrees
 * into quarter turns and calls its targets outside its lock. PendingSurfaceRequest stores a
 * surface together with its executor and release callback, and release hands that surface back at
 * most once for each provideSurface.
 */
package app.camera

import android.content.Context
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import cameracore.CameraRegistry
import cameracore.FrozenOptions
import cameracore.ImageSource
import cameracore.UseCaseOptions
import compat.FutureFactory
import listenable.ListenableResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.function.Consumer

/** The camera runtime: its cameras, its executor, the availability monitor and the orientation tracker made on first use. */
class CameraRuntime(context: Context, @JvmField val executor: Executor) {
    @JvmField
    val registry = CameraRegistry()

    /**
     * The !! throws during construction if the CameraManager service is absent. The monitor
     * registers itself while being built, so availability callbacks can reach executor from this
     * point on.
     */
    @JvmField
    val statusMonitor = StatusMonitor(context.getSystemService(CameraManager::class.java)!!, executor)

    /**
     * Kotlin's default lazy is synchronized, so the tracker and its listener are built once, by
     * the first reader of value.
     */
    @JvmField
    val orientationHolder: Lazy<OrientationTracker> = lazy { OrientationTracker(context) }

    /** Stops monitoring, resets the orientation tracker and releases every open camera. */
    fun shutdown(): ListenableResult = FutureFactory.create(PluginCallbackAdapter(0, this))

    /** Keeps the ids of the cameras that are available, until [stop]. */
    class StatusMonitor(private val manager: CameraManager, executor: Executor) : CameraManager.AvailabilityCallback() {
        // A concurrent set, because callbacks write it on the executor while other threads may
        // read it. Adding an id that is present, or removing one that is absent, changes nothing.
        @JvmField
        val available: MutableSet<String> = ConcurrentHashMap.newKeySet()

        init {
            // Registering in init means reports start as soon as the object exists. Only stop
            // unregisters it.
            manager.registerAvailabilityCallback(executor, this)
        }

        override fun onCameraAvailable(cameraId: String) {
            available += cameraId
        }

        override fun onCameraUnavailable(cameraId: String) {
            available -= cameraId
        }

        fun stop() = manager.unregisterAvailabilityCallback(this)
    }
}

/** Tells its targets the display rotation (in quarter turns) each time the device turns to another one. */
class OrientationTracker(context: Context) {
    @JvmField
    val lock = Any()

    @JvmField
    val targets = ArrayList<(Int) -> Unit>()

    /**
     * -1 matches none of the rotations 0 to 3, so the first known orientation always notifies.
     */
    @JvmField
    var lastRotation = -1

    /**
     * An OrientationEventListener sends no events until enable() is called on it.
     */
    @JvmField
    val listener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            // ORIENTATION_UNKNOWN is -1 and is reported when the device lies near flat. Without
            // this check, (-1 + 45) / 90 would map it to rotation 0.
            if (orientation == ORIENTATION_UNKNOWN) return
            // Rounds to the nearest quarter turn. 44 gives 89 / 90 = 0, 46 gives 91 / 90 = 1, and
            // 316 gives 361 / 90 = 4, which % 4 wraps to 0.
            val rotation = (orientation + 45) / 90 % 4
            val notified = synchronized(lock) {
                // Comparing, snapshotting and updating lastRotation under one lock means each
                // change is delivered once. lastRotation moves even when there are no targets.
                if (rotation == lastRotation) emptyList() else targets.toList().also { lastRotation = rotation }
            }
            // Targets run on a copy after the lock is released, so a target that edits the list
            // does not disturb this round.
            notified.forEach { it(rotation) }
        }
    }
}

/** Hands each image of a reader to [consumer]; [acquiredImageCount] counts them. */
class ImageDispatcher(private val consumer: (CameraImage) -> Unit) {
    @JvmField
    val lock = Any()

    @JvmField
    var acquiredImageCount = 0

    fun dispatch(source: ImageSource) {
        // When no frame is ready, acquireLatestImage returns null and the consumer is not called.
        // Closing the image is left to the consumer.
        source.acquireLatestImage()?.let(consumer)
    }
}

/** A frame and its image info; closing it closes the frame. */
class CameraImage(private val info: Any?, private val image: AutoCloseable) : AutoCloseable {
    fun imageInfo() = info

    override fun close() = image.close()
}

/** The camera's request for a preview surface of [resolution]. */
class PendingSurfaceRequest(@JvmField val resolution: Size) {
    /**
     * provideSurface sets this and release clears it. Null means there is nothing to release.
     */
    private var surface: Surface? = null
    private var executor: Executor? = null
    private var onRelease: Consumer<in Surface>? = null

    /**
     * A second call replaces the stored surface without releasing the one before it.
     */
    fun provideSurface(surface: Surface, executor: Executor, onRelease: Consumer<in Surface>) = synchronized(this) {
        this.surface = surface
        this.executor = executor
        this.onRelease = onRelease
    }

    /** The camera is done with the surface: it goes to the release callback on its executor, once. */
    fun release() {
        // Reading the three fields and clearing surface in one synchronized block makes a second
        // or concurrent release see null and do nothing.
        val (surface, executor, onRelease) = synchronized(this) { Triple(surface, executor, onRelease).also { surface = null } }
        // executor and onRelease are non-null whenever surface is, because provideSurface sets all
        // three together. The callback runs outside the lock.
        if (surface != null) executor!!.execute { onRelease!!.accept(surface) }
    }
}

fun interface SurfaceRequestListener {
    fun onSurfaceRequested(request: PendingSurfaceRequest)
}

class StateChange(@JvmField val state: String, @JvmField val error: Throwable?)

fun interface StateListener {
    fun onStateChanged(change: StateChange)
}

interface OptionsBuilder {
    fun createUseCase(): UseCaseOptions
}

class RecorderOptions(@JvmField val options: FrozenOptions)

/*
 * Core camera types: a registry of open and releasing cameras, a handle whose release closes its
 * device off the caller's thread, and a small options store. Each option maps a key to a priority
 * and a value. FrozenOptions reads that map, and MutableOptions writes the same map. copyOf
 * snapshots any OptionsSource into a new map that keeps insertion order.
 */
package cameracore

import compat.FutureFactory
import completer.Completer
import completer.CompleterResolver
import app.camera.CameraImage
import listenable.ListenableResult
import java.util.concurrent.Executor

/** The open cameras, and those being released with the future that ends when the last one is. */
class CameraRegistry {
    /**
     * Guards the collections and the release fields below. TaskRunnable kind 9 takes it when a
     * camera finishes releasing.
     */
    @JvmField
    val lock = Any()

    /**
     * Iterates in insertion order.
     */
    @JvmField
    val cameras = LinkedHashMap<String, CameraHandle>()

    @JvmField
    val releasingCameras = HashSet<CameraHandle>()

    @JvmField
    var releaseFuture: ListenableResult? = null

    /**
     * TaskRunnable kind 9 clears this and releaseFuture together, under lock, once
     * releasingCameras is empty.
     */
    @JvmField
    var releaseCompleter: Completer? = null
}

/** An open camera: [release] closes its device on [executor]. */
class CameraHandle(
    private val id: String,
    private val device: AutoCloseable,
    private val executor: Executor,
    private val controls: ZoomableControls?
) {
    /**
     * The resolver only queues the close and returns the label at once. The future ends later on
     * executor: with null on success, or failed with the exception that close threw.
     */
    fun release(): ListenableResult = FutureFactory.create(CompleterResolver { completer ->
        executor.execute {
            try {
                device.close()
                completer.set(null)
            } catch (e: Exception) {
                completer.setException(e)
            }
        }
        "Release camera $id"
    })

    fun controls() = controls
}

class ZoomableControls {
    /**
     * Volatile, so a ratio written on one thread is seen by readers on others. setZoomRatio stores
     * the value as given.
     */
    @Volatile
    var zoomRatio = 1f
        private set

    fun setZoomRatio(ratio: Float) {
        zoomRatio = ratio
    }
}

fun interface ImageSource {
    fun acquireLatestImage(): CameraImage?
}

fun interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageSource)
}

enum class FocusState { INACTIVE, SCANNING, PASSIVE_FOCUSED, LOCKED_FOCUSED }

enum class ExposureState { SEARCHING, CONVERGED }

enum class WhiteBalanceState { SEARCHING, CONVERGED }

enum class SessionKind { STREAM_SHARING }

class OptionKey(private val name: String) {
    override fun toString() = name
}

/** Options read by key; each value keeps the priority it was set with. */
interface OptionsSource {
    fun listOptions(): Set<OptionKey>

    fun priorityOf(key: OptionKey): Int

    fun retrieveValue(key: OptionKey): Any?

    fun retrieve(key: OptionKey, default: Any?): Any?
}

interface EditableOptions : OptionsSource

open class FrozenOptions internal constructor(@JvmField protected val entries: MutableMap<OptionKey, Pair<Int, Any?>>) :
    OptionsSource {
    override fun listOptions(): Set<OptionKey> = entries.keys.toSet()

    /**
     * getValue throws NoSuchElementException for a missing key. retrieve gives a default instead.
     */
    override fun priorityOf(key: OptionKey) = entries.getValue(key).first

    override fun retrieveValue(key: OptionKey) = entries.getValue(key).second

    /**
     * A key stored with a null value counts as present, so it returns null rather than the
     * default.
     */
    override fun retrieve(key: OptionKey, default: Any?) = if (key in entries) retrieveValue(key) else default

    companion object {
        /**
         * Copies every key with its priority and value into a new LinkedHashMap, in listOptions
         * order. Later edits to source do not show in the copy, though the value objects are
         * shared.
         */
        fun copyOf(source: OptionsSource) =
            FrozenOptions(source.listOptions().associateWithTo(LinkedHashMap()) { source.priorityOf(it) to source.retrieveValue(it) })
    }
}

/**
 * Uses FrozenOptions' protected entries as its store, so reads and writes see one map.
 */
class MutableOptions private constructor() : FrozenOptions(LinkedHashMap()), EditableOptions {
    fun insert(key: OptionKey, value: Any?) = insertWithPriority(key, OPTIONAL, value)

    /**
     * Inserting a key that exists replaces its priority and value, but the key keeps its place in
     * the map's order.
     */
    fun insertWithPriority(key: OptionKey, priority: Int, value: Any?) {
        entries[key] = priority to value
    }

    companion object {
        const val OPTIONAL = 0

        fun create() = MutableOptions()
    }
}

interface ConfigBuilder {
    fun getConfig(): EditableOptions
}

interface UseCaseOptions {
    companion object {
        @JvmField
        val CAPTURE_TYPE = OptionKey("camera.captureType")
    }
}

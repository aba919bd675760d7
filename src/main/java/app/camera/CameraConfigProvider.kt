/*
 * Builds an options map for either a stream-sharing use case (kind 1) or a camera runtime (other
 * kinds), writing the target class and a unique target name into the wrapped MutableOptions. The
 * constructors check any preset target class and fill in defaults, except that the single-argument
 * constructor leaves kinds 2 and 3 with empty options. The create methods then pass the current
 * options through FrozenOptions.copyOf into one specific options type. copyOptions merges another
 * source in, keeping each entry's priority.
 */
package app.camera

import cameracore.ConfigBuilder
import cameracore.EditableOptions
import cameracore.FrozenOptions
import cameracore.MutableOptions
import cameracore.OptionsSource
import cameracore.SessionKind
import cameracore.UseCaseOptions
import cameraoptions.TargetOptions
import executor.ExecutorOptions
import sharing.SharingOptions
import sharing.SharingUseCase

import java.util.UUID

/**
 * Options builder whose [kind] selects the target use case:
 * kind 1 targets stream sharing, kind 0 the camera runtime.
 */
class CameraConfigProvider : ConfigBuilder, OptionsBuilder {
    /**
     * Mutable: the single-argument constructor rewrites any kind other than 2 or 3 to 0, and
     * getConfig returns the options only when it is 1.
     */
    @JvmField
    var kind: Int

    /**
     * Live options shared by every create method; each of them passes this map through
     * FrozenOptions.copyOf.
     */
    @JvmField
    val config: MutableOptions

    /**
     * A preset target class must match the class for this kind, or construction fails with
     * IllegalArgumentException. A preset target name is kept; otherwise one is generated as the
     * canonical class name, a dash and a random UUID.
     */
    constructor(config: MutableOptions, kind: Int) {
        this.kind = kind
        this.config = config
        if (kind != 1) {
            val clz = config.retrieve(TargetOptions.TARGET_CLASS, null)
            if (clz != null && clz != CameraRuntime::class.java) {
                throw IllegalArgumentException("Invalid target class configuration for $this: $clz")
            } else {
                config.insert(TargetOptions.TARGET_CLASS, CameraRuntime::class.java)
            }
            if (config.retrieve(TargetOptions.TARGET_NAME, null) == null) {
                config.insert(TargetOptions.TARGET_NAME, "${CameraRuntime::class.java.canonicalName}-${UUID.randomUUID()}")
            }
        } else {
            val clz = config.retrieve(TargetOptions.TARGET_CLASS, null)
            if (clz != null && clz != SharingUseCase::class.java) {
                throw IllegalArgumentException("Invalid target class configuration for $this: $clz")
            } else {
                // Only the sharing branch also sets the capture type to stream sharing.
                config.insert(UseCaseOptions.CAPTURE_TYPE, SessionKind.STREAM_SHARING)
                config.insert(TargetOptions.TARGET_CLASS, SharingUseCase::class.java)
            }
            if (config.retrieve(TargetOptions.TARGET_NAME, null) == null) {
                config.insert(TargetOptions.TARGET_NAME, "${SharingUseCase::class.java.canonicalName}-${UUID.randomUUID()}")
            }
        }
    }

    /**
     * Kinds 2 and 3 get empty options with no target class or name. Any other kind is normalized
     * to 0 and set up the same way as the camera-runtime branch of the other constructor.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            3 -> {
                this.config = MutableOptions.create()
            }
            2 -> {
                this.config = MutableOptions.create()
            }
            else -> {
                // Same as constructor(MutableOptions.create(), 0)
                this.kind = 0
                this.config = MutableOptions.create()
                val clz = config.retrieve(TargetOptions.TARGET_CLASS, null)
                if (clz != null && clz != CameraRuntime::class.java) {
                    throw IllegalArgumentException("Invalid target class configuration for $this: $clz")
                } else {
                    config.insert(TargetOptions.TARGET_CLASS, CameraRuntime::class.java)
                }
                if (config.retrieve(TargetOptions.TARGET_NAME, null) == null) {
                    config.insert(TargetOptions.TARGET_NAME, "${CameraRuntime::class.java.canonicalName}-${UUID.randomUUID()}")
                }
            }
        }
    }

    /**
     * Only kind 1 returns the options; every other kind throws NullPointerException.
     */
    override fun getConfig(): EditableOptions {
        return when (kind) {
            1 -> {config}
            2 -> {throw NullPointerException()}
            else -> {throw NullPointerException()}
        }
    }

    override fun createUseCase(): UseCaseOptions {
        return SharingOptions(FrozenOptions.copyOf(config))
    }

    fun createRecorder(): RecorderOptions {
        return RecorderOptions(FrozenOptions.copyOf(config))
    }

    fun createExecutor(): ExecutorOptions {
        return ExecutorOptions(FrozenOptions.copyOf(config))
    }

    /**
     * Each option is inserted with the priority it has in the source, so insertWithPriority
     * decides how it combines with entries already present.
     */
    fun copyOptions(config: OptionsSource) {
        for (option in config.listOptions()) {
            this.config.insertWithPriority(option, config.priorityOf(option), config.retrieveValue(option))
        }
    }
}

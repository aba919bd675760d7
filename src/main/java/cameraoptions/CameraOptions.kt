/*
 * Camera-side helpers: a relay that delivers a channel result once and on the UI thread, frame
 * metadata with its 3A states, and the keys for a use case's target class and name.
 */
package cameraoptions

import android.app.Activity
import cameracore.ExposureState
import cameracore.FocusState
import cameracore.OptionKey
import cameracore.WhiteBalanceState
import reply.MethodResult
import java.util.concurrent.atomic.AtomicBoolean

/** Kind 1 hands the value on to the relay [target] once only, guarded by [owner]; kind 2 answers the channel on the activity's UI thread. */
class ResultRelay(private val owner: Any, private val kind: Int, private val target: Any) {
    fun deliver(value: Any?) {
        if (kind == 1) {
            // compareAndSet lets only the first delivery through. Any later call is dropped,
            // whatever its value.
            if ((owner as AtomicBoolean).compareAndSet(false, true)) (target as ResultRelay).deliver(value)
        } else {
            (owner as Activity).runOnUiThread { (target as MethodResult).success(value) }
        }
    }
}

/** The image info of a frame that carries its capture result's 3A states. */
class CaptureResultInfo(@JvmField val metadata: Metadata?) {
    class Metadata(private val af: FocusState, private val ae: ExposureState, private val awb: WhiteBalanceState) {
        fun afState() = af

        fun aeState() = ae

        fun awbState() = awb
    }
}

object TargetOptions {
    @JvmField
    val TARGET_CLASS = OptionKey("camera.target.class")

    @JvmField
    val TARGET_NAME = OptionKey("camera.target.name")
}

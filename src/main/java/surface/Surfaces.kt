/*
 * Two one-shot futures built by FutureFactory: one ends with the surface handed to provide, the
 * other when close is called.
 */
package surface

import android.view.Surface
import app.camera.PluginCallbackAdapter
import compat.FutureFactory
import completer.Completer

/** A surface that is provided later; [future] ends with it. */
class PendingSurface {
    /**
     * provide throws if this is still unset, as any unset lateinit read does.
     */
    lateinit var completer: Completer

    @JvmField
    val future = FutureFactory.create(PluginCallbackAdapter(7, this))

    fun provide(surface: Surface) = completer.set(surface)
}

/** An output surface whose [closeFuture] ends when it is closed. */
class SurfaceOutputHandle(@JvmField val surface: Surface) {
    lateinit var closeCompleter: Completer

    @JvmField
    val closeFuture = FutureFactory.create(PluginCallbackAdapter(8, this))

    fun close() = closeCompleter.set(null)
}

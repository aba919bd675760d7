/*
 * One class with two roles, set by the constructor used. As a SurfaceProducer callback it releases
 * a preview request. As a ContentBuilder it wraps a platform ContentInfo.Builder.
 */
package bridge

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import app.camera.PendingSurfaceRequest
import content.ContentBuilder
import io.flutter.view.TextureRegistry.SurfaceProducer

/**
 * Kind 23: the surface producer's callback for preview request [target]. Made from a clip and a source:
 * the API 31+ builder of an [android.view.ContentInfo].
 */
class CallbackBridge(private val kind: Int, private val target: Any) : SurfaceProducer.Callback, ContentBuilder {
    /**
     * Only the clip constructor sets this. setLinkUri, setExtras and build need an instance made
     * that way, or the !! throws.
     */
    private var content: ContentInfo.Builder? = null

    constructor(clip: ClipData, source: Int) : this(31, clip) {
        content = ContentInfo.Builder(clip, source)
    }

    /** The producer dropped its surface, so the camera is done with it. */
    override fun onSurfaceCleanup() = (target as PendingSurfaceRequest).release()

    override fun setLinkUri(uri: Uri?) {
        content!!.setLinkUri(uri)
    }

    override fun setExtras(extras: Bundle?) {
        content!!.setExtras(extras)
    }

    /**
     * Returns a platform ContentInfo, which ContentReceivers.perform casts back on API 31 and up.
     */
    override fun build(): Any = content!!.build()
}

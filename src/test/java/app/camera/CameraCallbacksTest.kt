/*
 * Checks under Robolectric how PluginCallbackAdapter routes each callback by the kind number and
 * target it is built with: frames are dispatched, buffered or closed, preview surfaces are sized
 * and released, and scanner, zoom, content and key callbacks reach their targets.
 */
package app.camera

import android.content.ClipDescription
import android.net.Uri
import android.util.Size
import android.view.inputmethod.InputContentInfo
import cameracore.CameraHandle
import cameracore.ExposureState.CONVERGED
import cameracore.FocusState
import cameracore.ImageAvailableListener
import cameracore.WhiteBalanceState
import cameracore.ZoomableControls
import cameraoptions.CaptureResultInfo
import capture.ImageCaptureBuffer
import com.google.mlkit.vision.barcode.BarcodeScanner
import compat.DirectExecutor
import compat.Diagnostics
import editor.EditorView
import functions.MessageHandler
import handlers.KeyEventResponder
import inputcontent.InputContent
import io.flutter.view.TextureRegistry.SurfaceProducer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pipe.PipeImageSession
import scanner.BarcodeScannerHost
import scanner.CameraSession
import scanner.ScanCallback
import scanner.ScanErrorCallback
import tasks.TaskResult
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class CameraCallbacksTest {
    /**
     * The closer sets closed, so a test can see when the adapter released a frame instead of
     * keeping it.
     */
    private class Frame(info: Any?) {
        var closed = false
        val image = CameraImage(info, AutoCloseable { closed = true })
    }

    /**
     * Exposure and white balance are both converged, so only the focus state decides whether the
     * frame counts as settled.
     */
    private fun settled(focus: FocusState) =
        Frame(CaptureResultInfo(CaptureResultInfo.Metadata(focus, CONVERGED, WhiteBalanceState.CONVERGED)))

    @Test
    fun framesGoWhereTheirKindSays() {
        val dispatched = ArrayList<CameraImage>()
        val dispatcher = ImageDispatcher { dispatched += it }
        val frame = Frame(null)
        PluginCallbackAdapter(2, dispatcher).onImageAvailable { frame.image }
        assertEquals(1 to listOf(frame.image), dispatcher.acquiredImageCount to dispatched)
        // The discard counter is shared, so it is read first and only a rise of exactly one is
        // checked.
        val discarded = Diagnostics.discardedImages.get()
        val stray = Frame(null)
        // With a plain object as target, the frame is closed and counted as discarded.
        PluginCallbackAdapter(4, Any()).onImageAvailable { stray.image }
        assertTrue(stray.closed)
        assertEquals(discarded + 1, Diagnostics.discardedImages.get())
    }

    @Test
    fun onlySettledFramesAreBuffered() {
        val session = PipeImageSession(ImageCaptureBuffer().apply { listener = ImageAvailableListener { } })
        val adapter = PluginCallbackAdapter(1, session)
        // Passive focus counts as settled too, so all four frames are accepted.
        val frames = listOf(FocusState.LOCKED_FOCUSED, FocusState.PASSIVE_FOCUSED, FocusState.LOCKED_FOCUSED, FocusState.LOCKED_FOCUSED).map(::settled)
        frames.forEach { frame -> adapter.onImageAvailable { frame.image } }
        // The buffer keeps three, newest first: after frames 0 to 3 it holds 3, 2, 1, and frame 0,
        // pushed out by frame 3, is closed.
        assertEquals(frames.drop(1).reversed().map { it.image }, session.buffer.images.toList())
        assertTrue(frames[0].closed)
        val unsettled = settled(FocusState.SCANNING)
        // Scanning focus is not settled, so this frame is closed on arrival and the buffer stays
        // at three.
        adapter.onImageAvailable { unsettled.image }
        assertTrue(unsettled.closed)
        assertEquals(3, session.buffer.images.size)
    }

    @Test
    fun previewSurfaceIsProvidedAndReleased() {
        val producer = SurfaceProducer()
        val request = PendingSurfaceRequest(Size(640, 480))
        // Answering the request sizes the producer to the requested 640 by 480.
        PluginCallbackAdapter(CameraSession(), producer).onSurfaceRequested(request)
        assertEquals(640 to 480, producer.width to producer.height)
        // Running the cleanup callback the adapter registered must release the preview surface.
        producer.activeCallback!!.onSurfaceCleanup()
        assertFalse(producer.surface.isValid)
    }

    @Test
    fun scannerCallbacksHandOn() {
        val heard = ArrayList<Any?>()
        // Each adapter forwards to its wrapped callback; the expected list fixes both the order
        // and what each received.
        PluginCallbackAdapter(16, ScanCallback { heard += "scan $it" }).accept("7891234")
        PluginCallbackAdapter(17, ScanErrorCallback { heard += "error $it" }).accept("blurred")
        PluginCallbackAdapter(0, MessageHandler { heard += "failure $it" }).onFailure(IOException("lost"))
        PluginCallbackAdapter(0, StateListener { heard += it.state }).onStateChanged(StateChange("OPEN", null))
        // A completed scanner task closes the scanner, even with a null result.
        PluginCallbackAdapter(0, object : BarcodeScanner {
            override fun close() { heard += "closed" }
        }).onComplete(TaskResult(null, null))
        assertEquals(listOf("scan 7891234", "error blurred", "failure lost", "OPEN", "closed"), heard)
    }

    @Test
    fun zoomNeedsACamera() {
        val host = BarcodeScannerHost().apply { cameraSession = CameraSession() }
        val adapter = PluginCallbackAdapter(0, host)
        // Without a camera setZoom answers false; once a camera with zoom controls is bound it
        // applies the ratio and answers true.
        assertFalse(adapter.setZoom(2f))
        val controls = ZoomableControls()
        host.cameraSession!!.camera = CameraHandle("0", {}, DirectExecutor.get(), controls)
        assertTrue(adapter.setZoom(2f))
        assertEquals(2f, controls.zoomRatio)
    }

    @Test
    fun committedContentReachesTheEditor() {
        val editor = EditorView(RuntimeEnvironment.getApplication())
        val info = InputContentInfo(Uri.parse("content://media/1"), ClipDescription("photo", arrayOf("image/png")))
        val adapter = PluginCallbackAdapter(0, editor)
        // Without a receive-content listener the editor refuses the commit.
        assertFalse(adapter.commitContent(InputContent(info), 0, null))
        val received = ArrayList<Uri>()
        editor.setOnReceiveContentListener(arrayOf("image/*")) { _, payload -> received += payload.clip.getItemAt(0).uri; null }
        // A listener accepting any image type takes the image/png content and gets its URI.
        assertTrue(adapter.commitContent(InputContent(info), 0, null))
        assertEquals(listOf(info.contentUri), received)
    }

    @Test
    fun keyRepliesReachTheResponder() {
        val handled = ArrayList<Boolean>()
        // The outer adapter passes key replies through the inner one to the responder.
        val adapter = PluginCallbackAdapter(0, PluginCallbackAdapter(0, KeyEventResponder { handled += it }))
        adapter.onKeyEvent(JSONObject("{\"handled\":true}"))
        // A null reply and a reply without a handled key both count as not handled.
        adapter.onKeyEvent(null)
        adapter.onKeyEvent(JSONObject("{}"))
        assertEquals(listOf(true, false, false), handled)
    }
}

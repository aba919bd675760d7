/*
 * Adapts a single target object to many callback interfaces, choosing behaviour by the integer
 * kind given at construction. Each override casts target to the type it expects, so a mismatched
 * kind and target fails with ClassCastException at that cast. Paths include image-availability
 * handling that buffers settled frames or discards stray ones, and completer attachment that shuts
 * down a camera runtime or links futures, surfaces and jobs. Others provide surfaces from a
 * Flutter SurfaceProducer and run a method-channel handler for the main activity. The rest cover
 * zoom, barcode-scanner cleanup, IME content commits and key-event replies.
 */
package app.camera

import bridge.CallbackBridge
import callbacks.CompletionFunction
import camerabind.VoidCallback
import cameracore.CameraRegistry
import cameracore.ExposureState
import cameracore.FocusState
import cameracore.ImageAvailableListener
import cameracore.ImageSource
import cameracore.WhiteBalanceState
import cameracore.ZoomableControls
import cameraoptions.CaptureResultInfo
import cameraoptions.ResultRelay
import capture.ImageCaptureBuffer
import channel.MethodHandler
import channel.ReplyListener
import common.MethodInvocation
import common.TaskRunnable
import compat.CameraLog
import compat.Diagnostics
import compat.DirectExecutor
import compat.FutureFactory
import compat.Permissions
import completer.Completer
import completer.CompleterResolver
import content.ContentBuilder
import content.ContentReceivers
import content.LegacyContentBuilder
import editor.EditorView
import feedback.AckPhotoCapture
import feedback.AlertStore
import feedback.FeedbackController
import feedback.FeedbackUpdate
import functions.MessageHandler
import futureutils.AsyncTransform
import futureutils.FutureChains
import futureutils.ImmediateFuture
import handlers.KeyEventResponder
import handlers.SurfaceReleaseConsumer
import inputcontent.InputContent
import jobs.JobHandle
import jobs.JobLauncher
import listenable.ListenableResult
import pipe.FetchDataTask
import pipe.PipeImageSession
import pipe.PresenceFetcher
import reply.MethodResult
import scanner.BarcodeScannerHost
import scanner.CameraSession
import scanner.NoCameraException
import scanner.ScanCallback
import scanner.ScanErrorCallback
import servicecompat.ServiceStarter
import surface.PendingSurface
import surface.SurfaceOutputHandle
import tasks.CompleteListener
import tasks.FailureListener
import tasks.SuccessListener
import tasks.TaskResult
import transform.ValueTransform

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.ContentInfo
import android.view.inputmethod.InputConnection

import br.com.ixlevia.wms_mobile.MainActivity
import br.com.ixlevia.wms_mobile.PresenceForegroundService

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions

import io.flutter.view.TextureRegistry.SurfaceProducer

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

/**
 * Several overrides ignore kind and cast target directly, so they only work when the adapter was
 * built around that exact type.
 */
class PluginCallbackAdapter(
    val kind: Int,
    val target: Any
): CompleterResolver,
        StateListener,
        ImageAvailableListener,
        MethodHandler,
        ReplyListener,
        AsyncTransform,
        ValueTransform,
        SurfaceRequestListener,
        SuccessListener,
        FailureListener,
        CompleteListener,
        ZoomSuggestionOptions.ZoomCallback {

    /**
     * Builds an adapter with kind 15 whose target is the producer, which is what
     * onSurfaceRequested casts target to.
     */
    constructor(session: CameraSession, producer: SurfaceProducer) : this(15, producer)

    /**
     * Delegates to the CompletionFunction target and casts whatever it returns to
     * ListenableResult.
     */
    override fun apply(input: Any?): ListenableResult {
        return (target as CompletionFunction).invoke(input) as ListenableResult
    }

    /**
     * Kind 16 routes the value to a ScanCallback target; every other kind treats target as a
     * ScanErrorCallback.
     */
    override fun accept(value: Any?) {
        if (kind == 16){
            (target as ScanCallback).invoke(value)
        } else {
            (target as ScanErrorCallback).invoke(value)
        }
    }
    override fun onStateChanged(change: StateChange) {
        (target as StateListener).onStateChanged(change)
    }
    /**
     * There are three paths. Kind 2 counts the acquisition and dispatches the reader. Kind 4
     * drains and closes an image nobody requested. Any other kind buffers settled frames for a
     * PipeImageSession.
     */
    override fun onImageAvailable(reader: ImageSource) {
        if (kind == 2) {
            val dispatcher = target as ImageDispatcher
            // The increment happens under dispatcher.lock so concurrent callbacks cannot lose a
            // count.
            synchronized(dispatcher.lock) {
                dispatcher.acquiredImageCount++
            }
            dispatcher.dispatch(reader)
        } else if (kind != 4) {
            val session = target as PipeImageSession
            try {
                // A null image means nothing is done. An IllegalStateException from acquiring is
                // caught below and only logged.
                val image: CameraImage? = reader.acquireLatestImage()
                if (image != null) {
                    val buffer: ImageCaptureBuffer = session.buffer
                    val imageInfo = image.imageInfo()
                    var oldest: CameraImage? = null
                    // Only CaptureResultInfo carries metadata; with any other info, captureResult
                    // is null and the frame is treated as unsettled.
                    val captureResult =
                        (if (imageInfo is CaptureResultInfo) imageInfo.metadata else null)

                    // Only frames with focus, exposure and white balance settled are buffered;
                    // once three are held, the oldest one is dropped.
                    if (captureResult == null ||
                        (captureResult.afState() != FocusState.LOCKED_FOCUSED &&
                                captureResult.afState() != FocusState.PASSIVE_FOCUSED) ||
                        captureResult.aeState() != ExposureState.CONVERGED ||
                        captureResult.awbState() != WhiteBalanceState.CONVERGED) {
                        image.close()
                    } else {
                        synchronized(buffer.lock) {
                            // Example: with three images held, the oldest is removed before the
                            // new one is added at the front, so the buffer stays at three, with
                            // the newest first.
                            if (buffer.images.size >= 3) {
                                oldest = buffer.removeOldest()
                            }
                            buffer.images.addFirst(image)
                        }
                        // Closing happens outside buffer.lock, after the buffer no longer holds
                        // the frame.
                        if (buffer.listener != null && oldest != null) {
                            oldest.close()
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                // The failure is only logged, and only when error logging is enabled; no retry
                // follows.
                if (CameraLog.isErrorEnabled()) {
                    Log.e("CXCP", "Failed to acquire latest image")
                }
            }
        } else {
            try {
                // On this path any image is unexpected: it is counted as discarded, logged and
                // closed.
                val closeable: AutoCloseable? = reader.acquireLatestImage()
                CameraLog.debug("CaptureNode", "OnImageAvailableListener: mCurrentRequest ID = null, image.isNull = " + (closeable == null))
                if (closeable != null) {
                    Diagnostics.onImageDiscarded()
                    CameraLog.warn(
                        "CaptureNode",
                        "Discarding ImageProxy which was inadvertently acquired: $closeable"
                    )
                    closeable.close()
                }
            } catch (e: IllegalStateException) {
            }
        }
    }

    /**
     * Receives the completer of a new future and returns a descriptive tag string for that future.
     * Kind 0 shuts the runtime down. Kinds 5, 6, 7, 8 and 12 store or link the completer. Every
     * other kind launches a presence fetch that receives it.
     */
    override fun attachCompleter(completer: Completer): Any {
        when(kind) {
            0 -> {
                val runtime = target as CameraRuntime
                runtime.statusMonitor.stop()
                // isInitialized is checked first so shutdown does not force the holder's value
                // into being just to reset it.
                if (runtime.orientationHolder.isInitialized()) {
                    runtime.orientationHolder.value.let { orientationTracker ->
                        synchronized(orientationTracker.lock) {
                            orientationTracker.listener.disable()
                            orientationTracker.targets.clear()
                            orientationTracker.lastRotation = -1
                        }
                    }
                }
                val registry: CameraRegistry = runtime.registry
                // Releases every open camera once; later calls reuse the same future.
                val releaseFuture: ListenableResult = synchronized(registry.lock) {
                    // With no cameras, an earlier release future is reused if there is one;
                    // otherwise ImmediateFuture.NULL_FUTURE is returned.
                    if (registry.cameras.isEmpty()) {
                        registry.releaseFuture ?: ImmediateFuture.NULL_FUTURE
                    } else {
                        var future = registry.releaseFuture
                        if (future == null) {
                            // The new future's completer reaches the kind-5 branch below, which
                            // stores it in registry.releaseCompleter.
                            future = FutureFactory.create(PluginCallbackAdapter(5, registry))
                            registry.releaseFuture = future
                        }
                        // Cameras move to releasingCameras and the map is cleared before the lock
                        // is left. A second call during pending releases therefore finds no
                        // cameras and gets the stored releaseFuture back.
                        registry.releasingCameras.addAll(registry.cameras.values)
                        for (camera in registry.cameras.values) {
                            val released = camera.release()
                            // Each camera's release completion runs a kind-9 TaskRunnable with the
                            // registry and that camera on the direct executor.
                            val listener = TaskRunnable(registry, 9, camera)
                            released.addListener(DirectExecutor.get(), listener)
                        }
                        registry.cameras.clear()
                        future
                    }
                }
                // The caller's completer is passed to a runtime task that runs on the runtime
                // executor once releaseFuture completes.
                val listener = TaskRunnable(runtime, 2, completer)
                releaseFuture.addListener(runtime.executor, listener)
                return "CameraX shutdownInternal"
            }
            5 -> {
                val registry = target as CameraRegistry
                synchronized(registry.lock) {
                    registry.releaseCompleter = completer
                }
                return "CameraRepository-deinit"
            }
            6 -> {
                val future = target as ListenableResult
                FutureChains.propagate(false, future, completer, DirectExecutor.get())
                return "nonCancellationPropagating[$future]"
            }
            7 -> {
                val surface = target as PendingSurface
                // The completer is stored on the pending surface, and the tag includes the
                // surface's hash code to tell instances apart.
                surface.completer = completer
                return "SettableFuture hashCode: " + surface.hashCode()
            }
            8 -> {
                (target as SurfaceOutputHandle).closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
            12 -> {
                (target as JobHandle).onCompletion(CompletionFunction(5, completer))
                return "Job.asListenableFuture"
            }
            else -> {
                val fetcher = target as PresenceFetcher
                // The fetch is launched in the fetcher's own scope, and FetchDataTask receives the
                // completer.
                JobLauncher.launch(fetcher.scope, null, FetchDataTask(fetcher, completer, null), 3)
                return "FetchData for PipeCameraPresence0"
            }
        }
    }

    override fun onSurfaceRequested(request: PendingSurfaceRequest) {
        val producer = target as SurfaceProducer
        // The request, wrapped in a kind-23 CallbackBridge, is registered as the producer's
        // callback before the surface is read.
        producer.setCallback(CallbackBridge(23, request))
        // The producer is resized to the requested resolution before its surface is handed over.
        // The surface is released on the thread that ends the request.
        val resolution = request.resolution
        producer.setSize(resolution.width, resolution.height)
        val surface = producer.surface
        request.provideSurface(surface, DirectExecutor.get(), SurfaceReleaseConsumer(3, surface))
    }

    /**
     * Dispatches method-channel calls from the main activity by method name; unknown names get
     * notImplemented. A CameraAccessException from reading camera ids or characteristics in
     * captureAckPhoto propagates to the caller.
     */
    @Throws(CameraAccessException::class)
    override fun onMethodCall(call: MethodInvocation, result: MethodResult) {
        val activity = target as MainActivity
        val handler = activity.handler
        when (call.method) {
            "startMessage" -> {
                FeedbackController.INSTANCE.startMessage(activity)
                // The feedback update is posted to the activity's handler rather than applied
                // inline; the start calls post true and stop posts false.
                handler.post(FeedbackUpdate(activity, true))
                result.success(true)
            }

            "stopPresence" -> {
                val service = Intent(activity, PresenceForegroundService::class.java)
                activity.stopService(service)
                // Removes the same four keys that startPresence writes, after the service is
                // stopped.
                activity.applicationContext.getSharedPreferences("wms_presence", Context.MODE_PRIVATE)
                    .edit().let { ed ->
                        ed.remove("apiBaseUrl").remove("accessToken")
                            .remove("deviceId").remove("deviceLabel").apply()
                    }
                FeedbackController.INSTANCE.stop(activity)
                result.success(true)
            }
            "startPresence" -> {
                // Missing or non-map arguments turn into empty strings and then fail the check
                // below. For example, a deviceId of "abc1234" has 7 characters and is rejected.
                val args = call.arguments as? Map<*, *>
                val baseUrl = args?.get("apiBaseUrl")?.toString().orEmpty()
                val token = args?.get("accessToken")?.toString().orEmpty()
                val deviceId = args?.get("deviceId")?.toString().orEmpty()
                val label = args?.get("deviceLabel")?.toString().orEmpty()
                if (baseUrl.isBlank() || token.isBlank() || deviceId.length < 8){
                    result.error("invalid_session", "Sessão do coletor incompleta", null)
                    return
                }
                val editor = activity.applicationContext.getSharedPreferences("wms_presence", Context.MODE_PRIVATE).edit()
                    // The base URL is stored trimmed and without trailing slashes, so " host/api//
                    // " becomes "host/api".
                    editor.putString("apiBaseUrl", baseUrl.trim().trimEnd('/')).putString("accessToken", token)
                    .putString("deviceId", deviceId).putString("deviceLabel", label)
                    .apply()

                // The notification permission is only requested, not awaited; the service starts
                // whatever the answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    Permissions.check(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3311
                    )
                }

                val prefs: SharedPreferences =
                    activity.applicationContext.getSharedPreferences("wms_presence", Context.MODE_PRIVATE)
                // batteryAsked is set before the settings screen opens, so a failing startActivity
                // still counts as asked. Any exception from this attempt is swallowed.
                if (!prefs.getBoolean("batteryAsked", false)) {
                    try {
                        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                            prefs.edit().putBoolean("batteryAsked", true).apply()
                        } else {
                            prefs.edit().putBoolean("batteryAsked", true).apply()
                            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            intent.data = Uri.parse("package:${activity.packageName}")
                            activity.startActivity(intent)
                        }
                    } catch (_: Exception) {
                    }
                }
                val service = Intent(activity, PresenceForegroundService::class.java)
                // From Android O the start goes through ServiceStarter.startForegroundService;
                // earlier versions call startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ServiceStarter.startForegroundService(activity, service)
                } else {
                    activity.startService(service)
                }
                result.success(true)
            }
            "captureAckPhoto" -> {
                val capture = AckPhotoCapture(activity, 0.toByte())
                val relay = ResultRelay(activity, 2, result)
                // Without camera permission, the relay gets null at once and no camera is opened.
                if (Permissions.check(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    relay.deliver(null)
                    return
                }
                val called = AtomicBoolean(false)
                // safeDeliver wraps relay with a shared AtomicBoolean. It is the single deliver
                // target handed to the timeout task, the capture and the error path alike.
                val safeDeliver = ResultRelay(called, 1, relay)
                val cm = activity.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
                if (cm == null) {
                    safeDeliver.deliver(null)
                    return
                }
                var camId: String? = null
                // Prefers the first front-facing lens, falling back to the first listed id; with
                // no cameras at all, null is delivered.
                for (id in cm.cameraIdList) {
                    val facing = cm.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.LENS_FACING)
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        camId = id
                        break
                    }
                }
                if (camId == null) camId = cm.cameraIdList.firstOrNull()
                if (camId == null) {
                    safeDeliver.deliver(null)
                    return
                }
                // The capture runs on its own HandlerThread. A stopper task holding the thread and
                // safeDeliver is posted 8000 ms ahead as a timeout.
                val thread = HandlerThread("wms-ack-photo")
                thread.start()
                val cameraHandler = Handler(thread.looper)
                val stopper = TaskRunnable(thread, 17, safeDeliver)
                cameraHandler.postDelayed(stopper, 8000L)
                try {
                    capture.capture(cm, camId, cameraHandler, thread, stopper, safeDeliver)
                } catch (e: Exception) {
                    // If capture throws synchronously, the timeout is cancelled, the thread is
                    // quit and null is delivered.
                    cameraHandler.removeCallbacks(stopper)
                    try {
                        thread.quitSafely()
                    } catch (x: Exception) {
                    }
                    safeDeliver.deliver(null)
                }
            }
            "consumePendingAlert" -> {
                val pending = AlertStore.pendingAlert
                // The alert is cleared after reading, so the next call returns null unless a new
                // one has been stored.
                AlertStore.pendingAlert = null
                result.success(pending)
            }
            "start" -> {
                FeedbackController.INSTANCE.start(activity)
                handler.post(FeedbackUpdate(activity, true))
                result.success(true)
            }
            "stop" -> {
                FeedbackController.INSTANCE.stop(activity)
                handler.post(FeedbackUpdate(activity, false))
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Any completion of the task closes the BarcodeScanner target.
     */
    override fun onComplete(task: TaskResult) {
        (target as BarcodeScanner).close()
    }

    /**
     * Passes the localized message, or toString when there is none, to the MessageHandler target.
     */
    override fun onFailure(e: Exception) {
        (target as MessageHandler).invoke(e.localizedMessage ?: e.toString())
    }

    /**
     * cameraSession must be non-null, because !! throws otherwise; only NoCameraException is
     * turned into false. When controls are null, no zoom is applied but true is still returned.
     */
    override fun setZoom(zoom: Float): Boolean {
        val host = target as BarcodeScannerHost
        return try {
            val session = host.cameraSession!!
            val camera = session.camera ?: throw NoCameraException()
            val controls = camera.controls()
            if (controls != null) {
                (controls as ZoomableControls).setZoomRatio(zoom)
            }
            true
        } catch (e: NoCameraException) {
            false
        }
    }

    override fun convert(input: Any?): Void? {
        // Delegates to the VoidCallback target and casts its result to Void?.
        return (target as VoidCallback).invoke(input) as Void?
    }
    /**
     * Handles an IME content commit in three steps: an optional read-permission request, then a
     * ClipData of the content, then a payload handed to the view. Returns true when
     * ContentReceivers.perform returns null.
     */
    fun commitContent(
        content: InputContent,
        flags: Int,
        opts: Bundle?
    ): Boolean {
        val view = target as EditorView
        val sdk = Build.VERSION.SDK_INT
        var extras = opts
        // This flag asks for a read-permission grant on the content URI.
        if (sdk >= Build.VERSION_CODES.N_MR1 && (flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                content.impl.requestPermission()
            } catch (e: Exception) {
                Log.w(
                    "InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e
                )
                // A failed permission request aborts the commit with false before any payload is
                // built.
                return false
            }
            val info = content.impl.getInputContentInfo()
            // The extras are copied into a new Bundle before the content info is added, so the
            // caller's bundle is left unchanged.
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable(
                "androidx.core.view.extra.INPUT_CONTENT_INFO",
                info
            )
        }
        val impl = content.impl
        // The clip carries the content description and a single item holding the content URI.
        val data = ClipData(impl.getDescription(), ClipData.Item(impl.getContentUri()))
        val builder: ContentBuilder
        // API 31 and later build the payload with CallbackBridge. Older versions use the legacy
        // builder. Both give the input method as the source.
        if (sdk >= Build.VERSION_CODES.S) {
            builder = CallbackBridge(data, ContentInfo.SOURCE_INPUT_METHOD)
        } else {
            val legacy = LegacyContentBuilder()
            builder = legacy
            legacy.clip = data
            legacy.source = ContentInfo.SOURCE_INPUT_METHOD
        }
        // The link URI and extras are set on whichever builder was chosen above.
        builder.setLinkUri(impl.getLinkUri())
        builder.setExtras(extras)
        return ContentReceivers.perform(view, builder.build()) == null
    }

    /**
     * A null or malformed reply counts as not handled; otherwise the JSON "handled" boolean is
     * used. The answer goes to the KeyEventResponder held by the inner adapter, because target
     * here is itself a PluginCallbackAdapter.
     */
    override fun onKeyEvent(reply: Any?) {
        var handled = false
        if (reply != null) {
            try {
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((target as PluginCallbackAdapter).target as KeyEventResponder).onHandled(handled)
    }
}

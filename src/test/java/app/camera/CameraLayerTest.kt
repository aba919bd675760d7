/*
 * Exercises the camera layer under Robolectric: CameraConfigProvider option sets per kind, futures
 * that mirror a source future, a coroutine Job or a completer, camera listing through
 * PresenceFetcher, and CameraRuntime shutdown, which releases every registered camera once and
 * only then finishes.
 */
package app.camera

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.view.Surface
import callbacks.CompletionFunction
import camerabind.VoidCallback
import cameracore.CameraHandle
import cameracore.MutableOptions
import cameracore.SessionKind
import cameracore.UseCaseOptions
import cameraoptions.TargetOptions.TARGET_CLASS
import cameraoptions.TargetOptions.TARGET_NAME
import compat.DirectExecutor
import compat.FutureFactory
import futureutils.FutureChains
import jobs.JobHandle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import listenable.ListenableResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import sharing.SharingOptions
import sharing.SharingUseCase
import surface.PendingSurface
import surface.SurfaceOutputHandle
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CameraLayerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun providerBindsItsTarget() {
        // Kind 5 targets CameraRuntime and names it with the class name plus a suffix, so two
        // providers never share a name.
        val runtime = CameraConfigProvider(5)
        val name = runtime.config.retrieve(TARGET_NAME, null) as String
        assertEquals(CameraRuntime::class.java, runtime.config.retrieve(TARGET_CLASS, null))
        assertTrue(name.startsWith("app.camera.CameraRuntime-"))
        assertNotEquals(name, CameraConfigProvider(0).config.retrieve(TARGET_NAME, null))
        // The config property is readable, yet getConfig throws NullPointerException for this
        // kind.
        assertThrows(NullPointerException::class.java) { runtime.getConfig() }
        // Kind 1 on given options sets the capture type to stream sharing; its use case is
        // SharingOptions targeting SharingUseCase.
        val sharing = CameraConfigProvider(MutableOptions.create(), 1)
        assertEquals(SessionKind.STREAM_SHARING, sharing.getConfig().retrieve(UseCaseOptions.CAPTURE_TYPE, null))
        assertEquals(SharingUseCase::class.java, (sharing.createUseCase() as SharingOptions).options.retrieve(TARGET_CLASS, null))
        // Kind 2 adds no options at all.
        assertTrue(CameraConfigProvider(2).config.listOptions().isEmpty())
    }

    @Test
    fun providerRules() {
        val named = MutableOptions.create().apply { insert(TARGET_NAME, "preview") }
        // A target name already present is kept rather than generated.
        assertEquals("preview", CameraConfigProvider(named, 0).config.retrieve(TARGET_NAME, null))
        val wrong = MutableOptions.create().apply { insert(TARGET_CLASS, SharingUseCase::class.java) }
        // A target class that does not match the provider's is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { CameraConfigProvider(wrong, 0) }
        val source = MutableOptions.create().apply { insertWithPriority(TARGET_NAME, 2, "copied") }
        val copy = CameraConfigProvider(3).apply { copyOptions(source) }
        // copyOptions carries both the value and its priority, 2 here, into what the recorder and
        // executor are built from.
        assertEquals(2, copy.createRecorder().options.priorityOf(TARGET_NAME))
        assertEquals("copied", copy.createExecutor().options.retrieve(TARGET_NAME, null))
    }

    @Test
    fun futuresFollowTheirSources() {
        val source = ListenableResult()
        // Two views of one source: cancelling one leaves the source, and so the other view,
        // running.
        val cancelled = FutureChains.nonCancellationPropagating(source)
        val passed = FutureChains.nonCancellationPropagating(source)
        cancelled.cancel(false)
        assertFalse(source.isCancelled)
        source.complete("value")
        assertEquals("value", passed.get())
        val failing = ListenableResult()
        val failed = FutureChains.nonCancellationPropagating(failing)
        // A failing source surfaces as ExecutionException whose cause is the original IOException.
        failing.completeExceptionally(IOException())
        assertTrue(assertThrows(ExecutionException::class.java) { failed.get() }.cause is IOException)
        val surface = Surface(SurfaceTexture(0))
        assertSame(surface, PendingSurface().apply { provide(surface) }.future.get())
        val output = SurfaceOutputHandle(surface)
        assertFalse(output.closeFuture.isDone)
        output.close()
        assertTrue(output.closeFuture.isDone)
        // Kind 3 returns the completion function's future unchanged and forwards convert to the
        // void callback.
        assertSame(source, PluginCallbackAdapter(3, CompletionFunction(1) { _: Any? -> source }).apply("in"))
        var converted: Any? = null
        PluginCallbackAdapter(3, VoidCallback { converted = it; null }).convert("frame")
        assertEquals("frame", converted)
    }

    @Test
    fun jobFutureEndsWithTheJob() {
        val done = Job()
        // A completed Job gives null, a failed one ExecutionException with its cause, a cancelled
        // one a cancelled future.
        val doneFuture = JobHandle(done).asListenableFuture()
        done.complete()
        assertNull(doneFuture.get())
        val failed = Job()
        val failedFuture = JobHandle(failed).asListenableFuture()
        failed.completeExceptionally(IOException())
        assertTrue(assertThrows(ExecutionException::class.java) { failedFuture.get() }.cause is IOException)
        val cancelled = Job()
        val cancelledFuture = JobHandle(cancelled).asListenableFuture()
        cancelled.cancel()
        assertTrue(cancelledFuture.isCancelled)
    }

    @Test
    fun fetchListsTheCameras() {
        val manager = context.getSystemService(CameraManager::class.java)!!
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val fetched = pipe.PresenceFetcher(CoroutineScope(Dispatchers.Default), manager).fetch()
        // The fetch runs on Dispatchers.Default, so the test waits up to five seconds for the id
        // list.
        assertEquals(listOf("0"), fetched.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun shutdownReleasesEveryCameraOnce() {
        val runtime = CameraRuntime(context, DirectExecutor.get())
        val tracker = runtime.orientationHolder.value
        tracker.targets += { _: Int -> }
        tracker.lastRotation = 1
        val releases = ArrayList<Runnable>()
        val closed = ArrayList<String>()
        for (id in listOf("0", "1")) {
            // Each camera's executor only queues its release, so the test decides when each one
            // runs.
            runtime.registry.cameras[id] = CameraHandle(id, { closed += id }, Executor { releases += it }, null)
        }
        val shutdown = runtime.shutdown()
        // Shutdown resets the orientation tracker at once: rotation to -1 and no targets.
        assertEquals(-1 to 0, tracker.lastRotation to tracker.targets.size)
        releases.removeAt(0).run()
        // With one of two releases run, shutdown is still pending; it finishes only after the
        // second.
        assertFalse(shutdown.isDone)
        releases.removeAt(0).run()
        assertTrue(shutdown.isDone)
        assertEquals(listOf("0", "1"), closed)
        // The finished shutdown clears the release future, so a second shutdown is done at once
        // and queues no release.
        assertNull(runtime.registry.releaseFuture)
        assertTrue(runtime.shutdown().isDone)
        assertTrue(releases.isEmpty())
    }
}

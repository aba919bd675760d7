/*
 * Runs PresenceForegroundService against a local WMS server and checks the heartbeat cycle:
 * foreground start, wake lock, heartbeat body, and how locate and message requests raise and clear
 * the alert notification, vibration, full-screen activity and pending alert.
 */
package br.com.ixlevia.wms_mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.HandlerThread
import android.os.Vibrator
import feedback.AlertStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import wms.server.WmsServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PresenceServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val server = WmsServer("tok")
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))

  @After
  fun closeServer() = server.close()

  /**
   * The label is blank on purpose, to check the label the heartbeat sends instead.
   */
  private fun configure() = app.getSharedPreferences("wms_presence", 0).edit().putString("apiBaseUrl", server.url)
    .putString("accessToken", "tok").putString("deviceId", "device-01").putString("deviceLabel", " ").commit()

  private fun start() = Robolectric.buildService(PresenceForegroundService::class.java).create().startCommand(0, 1)

  /** Runs the heartbeat cycles that are due on the service's own thread, [seconds] later. */
  private fun ServiceController<PresenceForegroundService>.heartbeat(seconds: Long = 0) {
    // The looper thread is a private field, so it is read by reflection.
    val thread = PresenceForegroundService::class.java.getDeclaredField("handlerThread").apply { isAccessible = true }.get(get())
    shadowOf((thread as HandlerThread).looper).idleFor(Duration.ofSeconds(seconds))
  }

  @Test
  fun heartbeatRaisesAndClearsLocate() {
    configure()
    server.locate("device-01")
    val service = start()
    // Going foreground uses notification 3311 and two channels; the wake lock is held while
    // running.
    assertEquals(3311, shadowOf(service.get()).lastForegroundNotificationId)
    assertEquals(2, notifications.notificationChannels.size)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    service.heartbeat()
    val beat = server.heartbeats.getValue("device-01")
    assertEquals("Coletor" to "android", beat.deviceLabel to beat.platform)
    // A locate request shows alert 3312 with a full-screen intent, vibrates, starts the alert
    // activity and stores a pending locate alert.
    val alert = notifications.getNotification(3312)
    assertEquals("Localizar aparelho", alert.extras.getString(Notification.EXTRA_TITLE))
    assertTrue(alert.fullScreenIntent != null && vibrator.isVibrating)
    assertEquals("br.com.ixlevia.wms_mobile.ALERT", shadowOf(app).nextStartedActivity.action)
    assertEquals(mapOf("kind" to "locate", "message" to null), AlertStore.pendingAlert)
    service.heartbeat(5)
    // Five seconds later the locate is still requested, yet the activity is not started again.
    assertNull(shadowOf(app).nextStartedActivity)
    server.clear("device-01")
    service.heartbeat(5)
    // Once the request is cleared, the next heartbeat cancels the alert and stops vibrating.
    assertNull(notifications.getNotification(3312))
    assertFalse(vibrator.isVibrating)
    service.destroy()
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun messageWithTextRaisesAlert() {
    configure()
    server.message("device-01", " ")
    val service = start()
    service.heartbeat()
    // A message of only a space raises no alert.
    assertNull(notifications.getNotification(3312))
    server.message("device-01", "Doca 3")
    service.heartbeat(5)
    assertEquals("Doca 3", notifications.getNotification(3312).extras.getString(Notification.EXTRA_TEXT))
    assertEquals(mapOf("kind" to "message", "message" to "Doca 3"), AlertStore.pendingAlert)
    service.destroy()
    // Destroying the service also cancels a raised alert.
    assertNull(notifications.getNotification(3312))
  }

  @Test
  fun unconfiguredServiceStopsItself() {
    val service = start().get()
    assertEquals(3311, shadowOf(service).lastForegroundNotificationId)
    // Without a stored session the service still goes foreground first, then stops itself.
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun removedTaskRestartsConfiguredService() {
    configure()
    start().get().onTaskRemoved(Intent())
    // With a session stored, removing the task starts the service again.
    assertEquals(PresenceForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
  }
}

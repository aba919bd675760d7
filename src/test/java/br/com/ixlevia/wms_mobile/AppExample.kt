/*
 * Runs the presence flow against a local WMS server, printing each step: start presence through
 * the channel, start the service, heartbeat, request a locate, then read the alert notification
 * and pending alert before stopping.
 */
package br.com.ixlevia.wms_mobile

import android.app.Notification
import android.app.NotificationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import wms.server.WmsServer
import java.time.Duration

/** The README's start command: the app against the stand-in WMS server, driven as the Dart side drives it. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  @Test
  fun run() {
    // use closes the server when the run ends, even on failure.
    WmsServer("token-123").use { server ->
      val app = RuntimeEnvironment.getApplication()
      val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      val session = mapOf("apiBaseUrl" to server.url, "accessToken" to "token-123", "deviceId" to "collector-07", "deviceLabel" to "Coletor 7")
      println("startPresence -> " + activity.call("startPresence", session).answers)
      // Robolectric only records the started service, so it is built from that recorded intent and
      // its start command run.
      Robolectric.buildService(PresenceForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
      val presence = shadowOf(ShadowLooper.getAllLoopers().first { it.thread.name == "wms-presence" })
      presence.idle()
      println("server recorded: " + server.heartbeats["collector-07"])
      server.locate("collector-07")
      println("operator requested locate for collector-07")
      // Five more seconds on the presence looper let the next heartbeat see the locate request.
      presence.idleFor(Duration.ofSeconds(5))
      val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3312)
      println("alert notification: " + alert?.extras?.getString(Notification.EXTRA_TITLE) + " / " + alert?.extras?.getString(Notification.EXTRA_TEXT))
      println("consumePendingAlert -> " + activity.call("consumePendingAlert").answers)
      activity.call("stopPresence")
    }
  }
}

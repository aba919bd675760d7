/*
 * Drives MainActivity's method channel under Robolectric, checking each answer and its effects:
 * stored session, permission and battery prompts, the presence service, vibration and
 * keep-screen-on, and one-time alert hand-off.
 */
package br.com.ixlevia.wms_mobile

import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.WindowManager
import common.MethodInvocation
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
import reply.MethodResult

/** Records what the channel answers, as the Dart side would receive it. */
class Reply : MethodResult {
  val answers = mutableListOf<Any?>()
  override fun success(result: Any?) { answers += result }
  /**
   * Errors keep only their code, so tests compare against text like error:invalid_session.
   */
  override fun error(code: String, message: String?, details: Any?) { answers += "error:$code" }
  override fun notImplemented() { answers += "notImplemented" }
}

/**
 * Idling the main looper runs whatever the channel posted there, so later answers are recorded
 * before this returns.
 */
fun MainActivity.call(method: String, arguments: Any? = null) = Reply().also {
  channel.onMethodCall(MethodInvocation(method, arguments), it)
  shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class MethodChannelTest {
  private val app = RuntimeEnvironment.getApplication()
  private val prefs = app.getSharedPreferences("wms_presence", 0)
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val session = mapOf("apiBaseUrl" to " http://wms/api// ", "accessToken" to "tok", "deviceId" to "device-01", "deviceLabel" to "Doca")

  @Test
  fun startPresenceStoresSessionAndStartsService() {
    assertEquals(listOf(true), activity.call("startPresence", session).answers)
    // The stored base URL has lost its outer spaces and both trailing slashes.
    assertEquals("http://wms/api", prefs.getString("apiBaseUrl", null))
    assertEquals("device-01", prefs.getString("deviceId", null))
    // Request code 3311 marks the permission prompt the call raises.
    assertEquals(3311, shadowOf(activity).lastRequestedPermission.requestCode)
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
    assertEquals(PresenceForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    // A second start must not prompt for battery optimization again; every started activity is
    // drained to check.
    activity.call("startPresence", session)
    assertFalse(generateSequence { shadowOf(activity).nextStartedActivity }.any { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
  }

  @Test
  fun incompleteSessionIsRefused() {
    // A deviceId of short makes the session invalid: nothing is stored and no service starts.
    assertEquals(listOf("error:invalid_session"), activity.call("startPresence", session + ("deviceId" to "short")).answers)
    assertFalse(prefs.contains("apiBaseUrl"))
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun stopPresenceClearsSession() {
    activity.call("startPresence", session)
    assertEquals(listOf(true), activity.call("stopPresence").answers)
    assertFalse(prefs.contains("accessToken"))
    assertEquals(PresenceForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun feedbackStartsAndStops() {
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    assertEquals(listOf(true), activity.call("start").answers)
    assertTrue(vibrator.isVibrating)
    assertTrue(activity.window.attributes.flags and keepOn != 0)
    activity.call("stop")
    assertFalse(vibrator.isVibrating)
    assertEquals(0, activity.window.attributes.flags and keepOn)
    activity.call("startMessage")
    // startMessage vibrates once for 500 ms.
    assertEquals(500L, vibrator.milliseconds)
  }

  @Test
  fun alertIntentIsConsumedOnce() {
    val intent = Intent(app, MainActivity::class.java).setAction("br.com.ixlevia.wms_mobile.ALERT")
      .putExtra("wms_alert_kind", "message").putExtra("wms_alert_message", "Doca 3")
    val alerted = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    // The alert from the launching intent is answered once as a kind and message map, then null.
    assertEquals(listOf(mapOf("kind" to "message", "message" to "Doca 3")), alerted.call("consumePendingAlert").answers)
    assertEquals(listOf(null), alerted.call("consumePendingAlert").answers)
    assertEquals(listOf("notImplemented"), alerted.call("unknown").answers)
  }
}

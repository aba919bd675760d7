/*
 * Checks that captureAckPhoto answers exactly one null, both without camera permission and with
 * permission granted and back and front cameras present.
 */
package br.com.ixlevia.wms_mobile

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AckPhotoTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun withoutPermissionAnswersNull() {
    assertEquals(listOf(null), activity.call("captureAckPhoto").answers)
  }

  @Test
  fun frontCameraAnswersOnce() {
    shadowOf(activity.application).grantPermissions("android.permission.CAMERA")
    val manager = activity.getSystemService(CameraManager::class.java)
    // Camera 0 faces back and camera 1 front, so a front-facing camera exists.
    for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
      val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
      shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
      shadowOf(manager).addCamera(id, characteristics)
    }
    val reply = activity.call("captureAckPhoto")
    // The capture runs on its own looper thread, found by name so the test can wait for it.
    val thread = ShadowLooper.getAllLoopers().first { it.thread.name == "wms-ack-photo" }.thread
    // The main clock moves nine seconds, the capture thread gets up to two seconds to end, then
    // the main looper runs anything it posted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
    thread.join(2000)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(null), reply.answers)
  }
}

/*
 * Lets the UI side start and stop alert sound and vibration, and turns the window's wake and
 * lock-screen settings on or off together.
 */
package feedback

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import presence.AlertController

/** The alert feedback that the method channel drives: the same sound and vibration as the service's alerts. */
class FeedbackController private constructor() {
  companion object {
    @JvmField
    val INSTANCE = FeedbackController()
  }

  /**
   * Each start in AlertController stops whatever was playing first.
   */
  fun start(context: Context) = AlertController.startLocate(context)

  fun startMessage(context: Context) = AlertController.startMessage(context)

  fun stop(context: Context) = AlertController.stop(context)
}

/** On: keeps the screen on, shows the activity over the lock screen and turns the screen on. Off: clears them. */
class FeedbackUpdate(private val activity: Activity, private val on: Boolean) : Runnable {
  override fun run() {
    val flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    if (on) activity.window.addFlags(flag) else activity.window.clearFlags(flag)
    // setShowWhenLocked and setTurnScreenOn need API 27.
    activity.setShowWhenLocked(on)
    activity.setTurnScreenOn(on)
  }
}

/** The alert waiting for the Dart side, written by the service thread and read on the UI thread. */
object AlertStore {
  /**
   * Volatile, so the UI thread sees the latest map that another thread wrote. Null means no alert
   * is waiting.
   */
  @Volatile
  var pendingAlert: Map<String, String?>? = null
}

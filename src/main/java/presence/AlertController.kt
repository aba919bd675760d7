/*
 * Plays one alert at a time. Starting stops the previous ringtone and vibration first, and start
 * and stop share the object's lock, so they never interleave.
 */
package presence

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator

/** Sound and vibration of the locate and message alerts. */
object AlertController {
  /**
   * The ringtone that is playing, kept so that stop can end it. Null when none is playing.
   */
  private var ringtone: Ringtone? = null

  /** Loops the alarm sound and a repeating vibration until [stop]. */
  fun startLocate(context: Context) =
    start(context, RingtoneManager.TYPE_ALARM, true, VibrationEffect.createWaveform(longArrayOf(0, 800, 400), 0))

  /** Plays the notification sound once and vibrates once. */
  fun startMessage(context: Context) =
    start(context, RingtoneManager.TYPE_NOTIFICATION, false, VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))

  @Synchronized
  fun stop(context: Context) {
    ringtone?.stop()
    ringtone = null
    context.getSystemService(Vibrator::class.java)?.cancel()
  }

  @Synchronized
  private fun start(context: Context, type: Int, loop: Boolean, effect: VibrationEffect) {
    // Synchronized is reentrant, so calling stop under the same lock does not block.
    stop(context)
    // getRingtone can return null, and then only the vibration plays.
    ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(type))?.apply {
      isLooping = loop
      play()
    }
    // For locate, the waveform 0, 800, 400 with repeat index 0 means off 0 ms, on 800 ms, off 400
    // ms, repeating until stop cancels the vibrator.
    context.getSystemService(Vibrator::class.java)?.vibrate(effect)
  }
}

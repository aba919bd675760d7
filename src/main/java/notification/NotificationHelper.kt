/*
 * Builds the presence service's notification channels piece by piece, and the builders that post
 * on them. prepareChannel must run before configureLocate and applyMessageBody, since both pass
 * the stored audio attributes to setSound. The message channel is created with its id as its name,
 * and applyMessageTitle renames it. Both channels share one vibration pattern.
 */
package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import servicecompat.ServiceStarter

/** The presence service's two alert channels and the builders that post on them. */
object NotificationHelper {
  const val LOCATE_CHANNEL = "wms_locate"
  const val MESSAGE_CHANNEL = "wms_message"
  /**
   * Timings in milliseconds, starting with a pause: wait 0, vibrate 800, pause 400, vibrate 800.
   */
  private val VIBRATION = longArrayOf(0, 800, 400, 800)
  /**
   * Null until prepareChannel runs.
   */
  private var audio: AudioAttributes? = null

  /** Builds the audio attributes that the next channel's sound is set with. */
  fun prepareChannel() {
    audio = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
  }

  /**
   * Sound, vibration and lights must be set before the channel is registered with
   * NotificationManager. After that, the platform keeps the first values it received.
   */
  fun createLocateChannel() = NotificationChannel(LOCATE_CHANNEL, "Localizar aparelho", NotificationManager.IMPORTANCE_HIGH)

  fun configureLocate(channel: NotificationChannel) {
    channel.description = "A operação está procurando este coletor"
    // TYPE_ALARM uses the default alarm sound, whereas the message channel uses the notification
    // sound.
    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), audio)
  }

  fun configureLocateExtras(channel: NotificationChannel) {
    channel.enableVibration(true)
    channel.vibrationPattern = VIBRATION
    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    channel.setBypassDnd(true)
  }

  /**
   * The id doubles as the name here, until applyMessageTitle replaces it.
   */
  fun createMessageChannel() = NotificationChannel(MESSAGE_CHANNEL, MESSAGE_CHANNEL, NotificationManager.IMPORTANCE_HIGH)

  fun applyMessageTitle(channel: NotificationChannel) {
    channel.name = "Mensagem da operação"
  }

  fun applyMessageBody(channel: NotificationChannel) {
    channel.description = "Mensagens enviadas pela operação"
    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audio)
  }

  fun applyMessageLights(channel: NotificationChannel) {
    channel.enableLights(true)
    channel.lightColor = Color.BLUE
  }

  fun applyMessageVibration(channel: NotificationChannel) {
    channel.enableVibration(true)
    channel.vibrationPattern = VIBRATION
  }

  /** The ongoing presence notification, on the message channel. */
  fun createForegroundBuilder(context: Context) = Notification.Builder(context, MESSAGE_CHANNEL)

  /** The locate and message alerts, on the locate channel. */
  fun createBuilder(context: Context) = Notification.Builder(context, LOCATE_CHANNEL)

  fun startForegroundServiceCompat(context: Context, intent: Intent) = ServiceStarter.startForegroundService(context, intent)
}

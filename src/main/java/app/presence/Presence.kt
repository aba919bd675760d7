/*
 * Reads the collector's stored settings, forwards service alerts to the Dart side and moves the
 * presence service into the foreground.
 */
package app.presence

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import br.com.ixlevia.wms_mobile.PresenceForegroundService
import feedback.AlertStore

/** The collector session that startPresence stores. */
class PresenceConfig(context: Context) {
  /**
   * applicationContext ties the preferences to the app rather than to the context that built this.
   * All keys live in one private file.
   */
  val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("wms_presence", Context.MODE_PRIVATE)

  /** The rule startPresence checks: a base URL and a token that are not blank, and a device id of 8 characters or more. */
  fun isConfigured(): Boolean =
    !prefs.getString("apiBaseUrl", null).isNullOrBlank() && !prefs.getString("accessToken", null).isNullOrBlank() &&
      (prefs.getString("deviceId", null)?.length ?: 0) >= 8
}

object EventBridge {
  /** Records the alert for the Dart side, which reads it once through consumePendingAlert. */
  fun sendEvent(kind: String, message: String?) {
    // Overwrites any alert not yet read, so only the newest one waits. A null message is stored as
    // null.
    AlertStore.pendingAlert = mapOf("kind" to kind, "message" to message)
  }
}

object OverlayApis {
  fun startForegroundNotification(service: Service, notification: Notification) {
    // The three-argument startForeground with a service type needs API 29 or higher.
    service.startForeground(
      PresenceForegroundService.FOREGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
    )
  }
}

/*
 * Catches alert intents in the host activity, both at launch and while it is already running, and
 * records them through EventBridge.
 */
package br.com.ixlevia.wms_mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.camera.PluginCallbackAdapter
import app.presence.EventBridge
import channel.MethodHandler

/**
 * Host of the Flutter UI. The engine reaches the method channel through [channel]; an ALERT intent
 * from the presence service records its alert for consumePendingAlert.
 */
class MainActivity : Activity() {
  val handler = Handler(Looper.getMainLooper())
  val channel: MethodHandler = PluginCallbackAdapter(1, this)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // onCreate covers an alert that launched the activity. onNewIntent covers one that arrives
    // while it is running.
    recordAlert(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    recordAlert(intent)
  }

  private fun recordAlert(intent: Intent?) {
    if (intent?.action == "br.com.ixlevia.wms_mobile.ALERT") {
      // A missing kind returns without recording anything. A missing message still records the
      // kind, with a null message.
      EventBridge.sendEvent(intent.getStringExtra("wms_alert_kind") ?: return, intent.getStringExtra("wms_alert_message"))
    }
  }
}

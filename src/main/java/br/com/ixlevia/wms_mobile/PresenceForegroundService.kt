/*
 * Runs a foreground service that, on its own worker thread, posts a JSON heartbeat to the
 * configured API and turns the response flags into locate or message alerts. onCreate sets up the
 * notification channels, the worker thread with its handler, and a partial wake lock.
 * onStartCommand promotes the service to the foreground and starts the loop once.
 * scheduleHeartbeat calls sendHeartbeat and reposts itself five seconds after each cycle ends, so
 * the network work and the alert state are changed only on the handler thread. onDestroy undoes
 * the setup, and onTaskRemoved restarts the service when it is configured.
 */
package br.com.ixlevia.wms_mobile

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import presence.AlertController
import app.presence.EventBridge
import app.presence.OverlayApis
import app.presence.PresenceConfig
import notification.NotificationHelper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Serviço em primeiro plano de presença: envia um heartbeat periódico e sobe
 * alertas de localizar aparelho ou de mensagem da operação conforme a resposta.
 * Mantém um wake lock parcial enquanto está ativo.
 */
class PresenceForegroundService : Service() {
  /**
   * Lazy, so PresenceConfig is built with this service as its context on first use, after the
   * Service is attached.
   */
  private val config: PresenceConfig by lazy { PresenceConfig(this) }

  private var handlerThread: HandlerThread? = null
  private var handler: Handler? = null
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Gates the loop: it is set once in onStartCommand so repeated start commands never post a
   * second loop, and cleared in onDestroy so the next scheduleHeartbeat returns.
   */
  private var running = false
  /**
   * Together with messageActive, this records the alert currently raised, so a heartbeat starts or
   * stops an alert only when the response flags change. At most one of the two is true.
   */
  private var locateActive = false
  private var messageActive = false

  companion object {
    internal const val FOREGROUND_NOTIFICATION_ID = 3311
    /**
     * A single fixed ID, so a new alert replaces the previous one and cancelAlertNotification
     * removes whichever is shown.
     */
    private const val ALERT_NOTIFICATION_ID = 3312
  }

  override fun onCreate() {
    super.onCreate()
    // Channels exist only from API 26. Both are registered here, before any alert can be posted to
    // them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      NotificationHelper.prepareChannel()
      val locateChannel = NotificationHelper.createLocateChannel()
      NotificationHelper.configureLocate(locateChannel)
      NotificationHelper.configureLocateExtras(locateChannel)
      NotificationHelper.prepareChannel()
      val messageChannel = NotificationHelper.createMessageChannel()
      NotificationHelper.applyMessageTitle(messageChannel)
      NotificationHelper.applyMessageBody(messageChannel)
      NotificationHelper.applyMessageLights(messageChannel)
      NotificationHelper.applyMessageVibration(messageChannel)
      manager.createNotificationChannel(locateChannel)
      manager.createNotificationChannel(messageChannel)
    }
    // Heartbeats run on this thread because sendHeartbeat does blocking HTTP.
    handlerThread = HandlerThread("wms-presence").also { it.start() }
    handler = Handler(handlerThread!!.looper)
    try {
      val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
      // Acquired without a timeout and held until onDestroy. If this fails, wakeLock stays null
      // and the release in onDestroy is skipped.
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wms:presence").also { it.acquire() }
    } catch (_: Exception) { }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Request code 1 keeps this PendingIntent apart from the alert one, which uses 2.
    val openIntent = PendingIntent.getActivity(
      this, 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.createForegroundBuilder(this) else Notification.Builder(this))
      .setContentTitle("Coletor WMS")
      .setContentText("Recebendo localização e mensagens da operação")
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentIntent(openIntent)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .build()
    // Promotion happens before the config check, so even an unconfigured start reaches the
    // foreground before stopSelf.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // A partir do Android 14 a promoção a primeiro plano passa pelo helper.
      OverlayApis.startForegroundNotification(this, notification)
    } else {
      startForeground(FOREGROUND_NOTIFICATION_ID, notification)
    }
    if (!config.isConfigured()) {
      stopSelf()
      return START_NOT_STICKY
    }
    // A second start while running only rebuilds the notification and returns START_STICKY.
    if (!running) {
      running = true
      handler?.post { scheduleHeartbeat() }
    }
    // START_STICKY: o sistema recria o serviço após ser morto por memória.
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * The flag is cleared and pending callbacks are removed first. A cycle still inside HTTP then
   * sees running false and does not repost.
   */
  override fun onDestroy() {
    running = false
    handler?.removeCallbacksAndMessages(null)
    try { handlerThread?.quitSafely() } catch (_: Exception) { }
    handlerThread = null
    handler = null
    // Any sounding alert is stopped, and its notification cancelled, along with the service.
    AlertController.stop(this)
    cancelAlertNotification()
    try { wakeLock?.release() } catch (_: Exception) { }
    wakeLock = null
    super.onDestroy()
  }

  /**
   * Sobe um alerta (localizar / mensagem): notificação alta com full-screen
   * intent e abertura direta da MainActivity com o tipo e a mensagem do alerta.
   */
  private fun showAlertNotification(kind: String, message: String?) {
    EventBridge.sendEvent(kind, message)

    val openIntent = Intent(this, MainActivity::class.java).apply {
      action = "br.com.ixlevia.wms_mobile.ALERT"
      putExtra("wms_alert_kind", kind)
      putExtra("wms_alert_message", message ?: "")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
    val pendingOpen = PendingIntent.getActivity(
      this, 2, openIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val title = if (kind == "locate") "Localizar aparelho" else "Mensagem da operação"
    // sendHeartbeat passes only non-empty trimmed text, so the fallback applies only to blank
    // messages from other callers.
    val text = if (kind == "locate") "A operação está procurando este coletor" else (message?.takeIf { it.isNotBlank() } ?: "Nova mensagem da operação")
    // Full-screen intent, alarm category and max priority push the alert forward. Ongoing keeps it
    // from being swiped away, so only cancelAlertNotification clears it.
    val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.createBuilder(this) else Notification.Builder(this))
      .setContentTitle(title)
      .setContentText(text)
      .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
      .setContentIntent(pendingOpen)
      .setFullScreenIntent(pendingOpen, true)
      .setCategory(Notification.CATEGORY_ALARM)
      .setPriority(Notification.PRIORITY_MAX)
      .setOngoing(true)
      .build()
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .notify(ALERT_NOTIFICATION_ID, notification)

    // Abre a tela de alerta diretamente; falhas ao iniciar a activity são ignoradas.
    val alertIntent = Intent(this, MainActivity::class.java).apply {
      action = "br.com.ixlevia.wms_mobile.ALERT"
      putExtra("wms_alert_kind", kind)
      putExtra("wms_alert_message", message ?: "")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }
    try {
      // Starting an activity from the background can be refused. The exception is ignored and the
      // notification remains the way in.
      startActivity(alertIntent)
    } catch (_: Exception) { }
  }

  private fun cancelAlertNotification() {
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .cancel(ALERT_NOTIFICATION_ID)
  }

  /**
   * Um ciclo de presença: envia POST /collector/v1/presence/heartbeat e aplica
   * locateRequested/messageRequested/messageText da resposta aos alertas locais.
   */
  private fun sendHeartbeat() {
    // The configuration can be cleared while the loop runs. stopSelf then leads to onDestroy,
    // which ends the loop.
    if (!config.isConfigured()) {
      stopSelf()
      return
    }
    val prefs = config.prefs
    // Trailing slashes are dropped so the join has one slash, e.g. "base/" becomes
    // "base/collector/v1/presence/heartbeat". Any missing pref silently skips this cycle only.
    val apiBaseUrl = prefs.getString("apiBaseUrl", null)?.trim()?.trimEnd('/') ?: return
    val token = prefs.getString("accessToken", null) ?: return
    val deviceId = prefs.getString("deviceId", null) ?: return
    val deviceLabel = prefs.getString("deviceLabel", null)?.takeIf { it.isNotBlank() } ?: "Coletor"

    val body = JSONObject()
      .put("deviceId", deviceId)
      .put("deviceLabel", deviceLabel)
      .put("platform", "android")

    val url = URL("$apiBaseUrl/collector/v1/presence/heartbeat")
    val conn = url.openConnection() as HttpURLConnection
    val res = try {
      conn.requestMethod = "POST"
      conn.connectTimeout = HTTP_TIMEOUT_MS
      conn.readTimeout = HTTP_TIMEOUT_MS
      conn.doOutput = true
      conn.setRequestProperty("Content-Type", "application/json")
      conn.setRequestProperty("Accept", "application/json")
      conn.setRequestProperty("Authorization", "Bearer $token")
      body.toString().toByteArray(Charsets.UTF_8).let { conn.outputStream.use { o -> o.write(it) } }
      val code = conn.responseCode
      // The error body is read but discarded. A 2xx response with no stream yields null.
      val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { s -> s.bufferedReader(Charsets.UTF_8).readText() }
      // A non-JSON 2xx body makes JSONObject throw. finally still disconnects, and
      // scheduleHeartbeat swallows the exception.
      if (code !in 200..299 || text == null) null else JSONObject(text)
    } finally {
      conn.disconnect()
    }

    // A failed request leaves current alerts unchanged.
    val json = res ?: return
    val locateRequested = json.optBoolean("locateRequested", false)
    val messageRequested = json.optBoolean("messageRequested", false)
    // optString gives "" for a missing key, so a missing or whitespace-only text counts as empty.
    val messageText = json.optString("messageText").trim()

    // Locate takes precedence. Example: if a message alert is active and the response has
    // locateRequested=true and messageRequested=true, locateActive becomes true and messageActive
    // false, startLocate runs, and the locate notification replaces the message one under the same
    // ID.
    if (locateRequested) {
      if (!locateActive) {
        locateActive = true
        messageActive = false
        AlertController.startLocate(this)
        showAlertNotification("locate", null)
      }
    } else {
      if (locateActive) {
        locateActive = false
        AlertController.stop(this)
        cancelAlertNotification()
      }
      // Both the flag and the text are required. A changed text while a message alert is active
      // does not raise it again.
      if (messageRequested && messageText.isNotEmpty()) {
        if (!messageActive) {
          messageActive = true
          AlertController.startMessage(this)
          showAlertNotification("message", messageText)
        }
      } else if (messageActive) {
        messageActive = false
        AlertController.stop(this)
        cancelAlertNotification()
      }
    }
  }

  private fun scheduleHeartbeat() {
    if (!running) return
    // Any failure is swallowed so the loop survives network errors.
    try { sendHeartbeat() } catch (_: Exception) { }
    // Reagenda o próximo ciclo em 5 s enquanto o serviço estiver rodando.
    if (running) handler?.postDelayed({ scheduleHeartbeat() }, 5000L)
  }

  /**
   * Reinicia o serviço quando o usuário remove a task, desde que o aparelho
   * esteja configurado.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    super.onTaskRemoved(rootIntent)
    // Skipped when unconfigured, otherwise the restarted service would stop itself at once. From
    // API 26 the restart goes through the helper.
    if (config.isConfigured()) {
      val restartIntent = Intent(applicationContext, PresenceForegroundService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationHelper.startForegroundServiceCompat(applicationContext, restartIntent)
        return
      }
      applicationContext.startService(restartIntent)
    }
  }

}

/**
 * Applies separately to connect and read, so one cycle can block for up to about 16 s before the 5
 * s delay.
 */
private const val HTTP_TIMEOUT_MS = 8_000

/*
 * Runs one voice-room session as a foreground service. onStartCommand takes the session id from
 * the intent, enters the foreground, publishes itself as activeService, starts a main-looper
 * heartbeat that emits the id every 10 s, and reports the outcome to
 * VoiceRoomBackgroundModule.completeStart. Later calls carry a session id and do nothing unless it
 * matches the current one. setMicrophoneEnabled reissues the notification, and stopSession and
 * onDestroy cancel the heartbeat.
 */
package expo.modules.voiceroombackground

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

// Keeps one voice-room session alive in the background.
class VoiceRoomAudioService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private var sessionId: String? = null
  private var microphoneEnabled = false

  /**
   * Reschedules itself after every run. While sessionId is null it emits nothing but keeps
   * rescheduling until removeCallbacks is called.
   */
  private val heartbeat = object : Runnable {
    override fun run() {
      sessionId?.let { VoiceRoomBackgroundModule.emitHeartbeat(it) }
      handler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or a missing extra returns before any state changes, and completeStart is not
    // called.
    val newSessionId = intent?.getStringExtra("voiceRoomSessionId") ?: return START_NOT_STICKY
    try {
      sessionId = newSessionId
      microphoneEnabled = false
      enterForeground()
      // Assigned only after enterForeground returns, so a start that throws never publishes this
      // instance.
      activeService = this
      // Removing first stops a repeated start from running two heartbeat chains.
      handler.removeCallbacks(heartbeat)
      handler.postDelayed(heartbeat, HEARTBEAT_INTERVAL_MS)
      VoiceRoomBackgroundModule.completeStart(newSessionId)
    } catch (error: Exception) {
      VoiceRoomBackgroundModule.completeStart(newSessionId, error)
      stopSelf()
    }
    return START_NOT_STICKY
  }

  fun setMicrophoneEnabled(sessionId: String, enabled: Boolean) {
    if (sessionId != this.sessionId) return
    microphoneEnabled = enabled
    enterForeground()
  }

  fun stopSession(sessionId: String) {
    if (sessionId != this.sessionId) return
    handler.removeCallbacks(heartbeat)
    this.sessionId = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onDestroy() {
    handler.removeCallbacks(heartbeat)
    // The identity check keeps an older instance's destroy from clearing a newer one.
    if (activeService === this) activeService = null
    super.onDestroy()
  }

  // Android 11+ lets a foreground service use the microphone only under the microphone type.
  private fun enterForeground() {
    @Suppress("DEPRECATION")
    val builder = Notification.Builder(this)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("语聊房进行中")
      .setContentText(if (microphoneEnabled) "麦克风已开启" else "麦克风已关闭")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java)?.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "语聊房后台运行", NotificationManager.IMPORTANCE_LOW)
      )
      builder.setChannelId(CHANNEL_ID)
    }
    val notification = builder.build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // With the microphone on, the type is MEDIA_PLAYBACK or MICROPHONE; with it off, only
      // MEDIA_PLAYBACK.
      val microphone = if (microphoneEnabled) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or microphone)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  companion object {
    private const val CHANNEL_ID = "voice_room_background"
    private const val NOTIFICATION_ID = 7301
    const val HEARTBEAT_INTERVAL_MS = 10_000L

    var activeService: VoiceRoomAudioService? = null
  }
}

/*
 * Bridges script calls to a foreground audio service for a voice room session. Start launches the
 * service and holds the promise until the service calls completeStart, while the other calls go
 * straight to the running service. A static weak reference to the newest module lets the service
 * settle promises and send heartbeat events without keeping the module alive. On destroy, only the
 * module that is still current rejects leftover promises and stops the service.
 */
package expo.modules.voiceroombackground

import android.content.Intent
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

class VoiceRoomBackgroundModule : Module() {
  // Start promises keyed by session id, settled once the service reports back
  private val pendingStarts = mutableMapOf<String, Promise>()

  override fun definition() = ModuleDefinition {
    Name("VoiceRoomBackground")
    Events("onHeartbeat")

    OnCreate {
      activeModule = WeakReference(this@VoiceRoomBackgroundModule)
    }

    AsyncFunction("start") { sessionId: String, promise: Promise ->
      val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      val intent = Intent(context, VoiceRoomAudioService::class.java)
        .putExtra("voiceRoomSessionId", sessionId)
      // A second start for the same session id replaces the stored promise and rejects the older
      // one, so each id has at most one waiting caller.
      pendingStarts.put(sessionId, promise)?.reject("VOICE_ROOM_BACKGROUND_FAILED", "已被新的启动取代", null)
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
      } catch (error: Exception) {
        // If launching throws, the promise is rejected at once through the same path the service
        // uses.
        completeStart(sessionId, error)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setMicrophoneEnabled") { sessionId: String, enabled: Boolean ->
      checkNotNull(VoiceRoomAudioService.activeService) { "后台语聊服务未启动" }
        .setMicrophoneEnabled(sessionId, enabled)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stop") { sessionId: String ->
      VoiceRoomAudioService.activeService?.stopSession(sessionId)
    }.runOnQueue(Queues.MAIN)

    OnDestroy {
      // An older instance destroyed after a newer one was created must not reject the newer one's
      // promises or stop its service.
      if (activeModule?.get() === this@VoiceRoomBackgroundModule) {
        pendingStarts.values.forEach { promise ->
          promise.reject("VOICE_ROOM_BACKGROUND_STOPPED", "后台语聊组件已结束", null)
        }
        pendingStarts.clear()
        activeModule = null
        appContext.reactContext?.stopService(Intent(appContext.reactContext, VoiceRoomAudioService::class.java))
      }
    }
  }

  companion object {
    private var activeModule: WeakReference<VoiceRoomBackgroundModule>? = null

    fun completeStart(sessionId: String, error: Exception? = null) {
      // Returns quietly when no module is current or the id has no waiting promise, so a late or
      // repeated report is dropped.
      val module = activeModule?.get() ?: return
      val promise = module.pendingStarts.remove(sessionId) ?: return
      if (error == null) {
        promise.resolve(null)
      } else {
        promise.reject("VOICE_ROOM_BACKGROUND_FAILED", error.message ?: "后台语聊启动失败", error)
      }
    }

    fun emitHeartbeat(sessionId: String) {
      activeModule?.get()?.sendEvent("onHeartbeat", mapOf("sessionId" to sessionId))
    }
  }
}

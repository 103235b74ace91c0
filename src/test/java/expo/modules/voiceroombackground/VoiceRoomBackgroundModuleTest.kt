/*
 * Tests VoiceRoomBackgroundModule through the stub AppContext. A start call leaves a pending
 * promise and a recorded service intent, runService builds and starts the service from that intent
 * by hand, and the assertions read Robolectric shadows for foreground notifications and
 * self-stops.
 */
package expo.modules.voiceroombackground

import android.app.Notification
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import expo.modules.kotlin.AppContext
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class VoiceRoomBackgroundModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = AppContext(app)
  private val module = host.create(VoiceRoomBackgroundModule())

  private fun runService() = Robolectric.buildService(VoiceRoomAudioService::class.java, shadowOf(app).nextStartedService)
    .create().startCommand(0, 1).get()

  private fun call(name: String, vararg args: Any?) = host.call(module, name, *args)

  private fun start() = call("start", "room-1").let { runService() }

  @After
  fun tearDown() {
    // activeService is static and outlives each test; onDestroy clears it and cancels the
    // heartbeat.
    VoiceRoomAudioService.activeService?.onDestroy()
  }

  @Test
  fun startResolvesOnceTheServiceIsInTheForeground() {
    val promise = call("start", "room-1")
    // The promise stays pending until the service's onStartCommand calls completeStart.
    assertFalse(promise.settled)
    val service = runService()
    assertTrue(promise.settled && promise.code == null)
    assertNotNull(shadowOf(service).lastForegroundNotification)
  }

  @Test
  fun startRejectsWhenStartingThrows() {
    val refusing = AppContext(object : ContextWrapper(app) {
      // The refusal comes from startForegroundService itself, so the promise is rejected before
      // any service exists.
      override fun startForegroundService(service: Intent?): ComponentName = throw IllegalStateException("不允许")
    })
    val promise = refusing.call(refusing.create(VoiceRoomBackgroundModule()), "start", "room-1")
    assertEquals("VOICE_ROOM_BACKGROUND_FAILED" to "不允许", promise.code to promise.message)
  }

  @Test
  fun setMicrophoneEnabledSwitchesTheRunningService() {
    // Before any start, the call is rejected with this message.
    assertEquals("后台语聊服务未启动", call("setMicrophoneEnabled", "room-1", true).message)
    val service = start()
    call("setMicrophoneEnabled", "room-1", true)
    assertEquals("麦克风已开启", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
  }

  @Test
  fun stopEndsOnlyThatSession() {
    val service = shadowOf(start())
    // A different session id must leave the room-1 service running.
    call("stop", "room-2")
    assertFalse(service.isStoppedBySelf)
    call("stop", "room-1")
    assertTrue(service.isForegroundStopped && service.isStoppedBySelf)
  }

  @Test
  fun heartbeatsRunWhileTheSessionRuns() {
    start()
    val twoBeats = VoiceRoomAudioService.HEARTBEAT_INTERVAL_MS * 2
    // 20 000 ms gives beats at 10 000 and 20 000, so two events; after stop, another 20 000 ms
    // adds none.
    idleMainLooper(twoBeats, MILLISECONDS)
    call("stop", "room-1")
    idleMainLooper(twoBeats, MILLISECONDS)
    assertEquals(List(2) { "onHeartbeat" to mapOf("sessionId" to "room-1") }, host.events)
  }

  @Test
  fun destroyRejectsPendingStartsAndStopsTheService() {
    val promise = call("start", "room-1")
    // destroy runs every module's OnDestroy: the pending start is rejected and a stop of the
    // service is recorded.
    host.destroy()
    assertEquals("VOICE_ROOM_BACKGROUND_STOPPED", promise.code)
    assertEquals(VoiceRoomAudioService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
  }
}

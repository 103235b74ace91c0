package expo.modules.voiceroombackground

import android.app.Notification
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import expo.modules.kotlin.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceRoomBackgroundModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = AppContext(app)
  private val module = host.create(VoiceRoomBackgroundModule())

  // Runs the service with the intent that the module started, as Android would.
  private fun runStartedService(throwInStartForeground: Exception? = null): VoiceRoomAudioService {
    val controller = Robolectric.buildService(VoiceRoomAudioService::class.java, shadowOf(app).nextStartedService)
    throwInStartForeground?.let { shadowOf(controller.get()).setThrowInStartForeground(it) }
    return controller.create().startCommand(0, 1).get()
  }

  private fun idle(milliseconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

  @After
  fun tearDown() {
    host.destroy()
    VoiceRoomAudioService.activeService?.onDestroy()
  }

  @Test
  fun startResolvesOnceTheServiceIsInTheForeground() {
    val promise = host.call(module, "start", "room-1")
    assertFalse(promise.settled)
    val service = runStartedService()
    assertTrue(promise.settled)
    assertNull(promise.code)
    assertTrue(shadowOf(service).lastForegroundNotification != null)
    assertTrue(VoiceRoomAudioService.activeService === service)
  }

  @Test
  fun startRejectsWhenStartingThrows() {
    val refusing = object : ContextWrapper(app) {
      override fun startForegroundService(service: Intent?): ComponentName = throw IllegalStateException("不允许")
    }
    val refusingHost = AppContext(refusing)
    val promise = refusingHost.call(refusingHost.create(VoiceRoomBackgroundModule()), "start", "room-1")
    assertEquals("VOICE_ROOM_BACKGROUND_FAILED", promise.code)
    assertEquals("不允许", promise.message)
    refusingHost.destroy()

    val servicePromise = host.call(host.create(VoiceRoomBackgroundModule()), "start", "room-2")
    runStartedService(IllegalStateException("前台服务被拒绝"))
    assertEquals("VOICE_ROOM_BACKGROUND_FAILED", servicePromise.code)
    assertEquals("前台服务被拒绝", servicePromise.message)
  }

  @Test
  fun setMicrophoneEnabledSwitchesTheRunningService() {
    assertEquals("后台语聊服务未启动", host.call(module, "setMicrophoneEnabled", "room-1", true).message)

    host.call(module, "start", "room-1")
    val service = runStartedService()
    val promise = host.call(module, "setMicrophoneEnabled", "room-1", true)
    assertTrue(promise.settled)
    assertNull(promise.code)
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("麦克风已开启", notification.extras.getString(Notification.EXTRA_TEXT))
  }

  @Test
  fun stopEndsOnlyThatSession() {
    assertTrue(host.call(module, "stop", "room-1").settled)

    host.call(module, "start", "room-1")
    val service = runStartedService()
    host.call(module, "stop", "room-2")
    assertFalse(shadowOf(service).isStoppedBySelf)
    host.call(module, "stop", "room-1")
    assertTrue(shadowOf(service).isForegroundStopped)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun heartbeatsRunWhileTheSessionRuns() {
    host.call(module, "start", "room-1")
    runStartedService()
    idle(VoiceRoomAudioService.HEARTBEAT_INTERVAL_MS * 2)
    val heartbeat = "onHeartbeat" to mapOf("sessionId" to "room-1")
    assertEquals(listOf(heartbeat, heartbeat), host.events)
    host.call(module, "stop", "room-1")
    idle(VoiceRoomAudioService.HEARTBEAT_INTERVAL_MS * 2)
    assertEquals(2, host.events.size)
  }

  @Test
  fun destroyRejectsPendingStartsAndStopsTheService() {
    val promise = host.call(module, "start", "room-1")
    host.destroy()
    assertEquals("VOICE_ROOM_BACKGROUND_STOPPED", promise.code)
    assertEquals(VoiceRoomAudioService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
  }
}

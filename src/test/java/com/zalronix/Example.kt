/*
 * Runs all three parts against the stubs in one Robolectric pass and prints what each produces.
 * First an SVGA view with cover and autoplay is fed a small file, then the voice-room module is
 * started, switched and stopped, then the WeChat module registers, logs in and pays against the
 * simulated WeChat app.
 */
package com.zalronix

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.EventDispatcher
import expo.modules.kotlin.*
import expo.modules.voiceroombackground.*
import expo.modules.wechatnative.WechatNativeModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import wechat.WechatApp
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.DeflaterOutputStream

// The start, not a test: plays the host of the three parts (see README).
@RunWith(RobolectricTestRunner::class)
class Example {
  private val app = RuntimeEnvironment.getApplication()
  private val host = AppContext(app)

  /**
   * A promise counts as rejected only when code is set, so one that is still unsettled also prints
   * as "resolved null".
   */
  private fun show(name: String, p: Promise) = println("$name: " + if (p.code == null) "resolved ${p.value}" else "rejected ${p.code}")

  @Test
  fun run() {
    val dispatcher = EventDispatcher()
    val manager = RNSvgaPlayerManager()
    val view = manager.createView(1, ThemedReactContext(app).also { it.eventDispatcher = dispatcher })
    val file = File.createTempFile("example", ".svga") // 3 frames at 20 fps
    DeflaterOutputStream(file.outputStream()).use { it.write(byteArrayOf(18, 4, 24, 20, 32, 3)) }
    manager.updateProperty(view, "coverContent", true)
    manager.updateProperty(view, "autoPlay", true)
    manager.updateProperty(view, "source", "file://" + file.path)
    // At 20 fps steps come 50 ms apart, so the three frames and the end of the run all fall within
    // this second.
    idleMainLooper(1, SECONDS)
    println("svga ${view.scaleType}")
    dispatcher.events.forEach { println("svga ${it.getEventName()} ${it.getEventData()!!.toHashMap()}") }

    val voiceRoom = host.create(VoiceRoomBackgroundModule())
    val start = host.call(voiceRoom, "start", "room-1")
    // start only records a service intent, which Robolectric does not run. Building the service
    // from that intent and calling onStartCommand is what settles start.
    Robolectric.buildService(VoiceRoomAudioService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    show("start", start)
    show("setMicrophoneEnabled", host.call(voiceRoom, "setMicrophoneEnabled", "room-1", true))
    // Long enough for the 10 s heartbeat to fire twice before stop.
    idleMainLooper(25, SECONDS)
    show("stop", host.call(voiceRoom, "stop", "room-1"))
    host.events.forEach(::println)

    WechatApp.install(app)
    val wechat = host.create(WechatNativeModule())
    show("registerApp", host.call(wechat, "registerApp", "wx0123", null))
    show("isWXAppInstalled", host.call(wechat, "isWXAppInstalled"))
    val login = host.call(wechat, "sendAuthRequest", "snsapi_userinfo", "example")
    WechatApp.open(WechatApp.answer(app))
    show("sendAuthRequest", login)
    // The simulated app answers every pay request with a user cancel, so pay prints as rejected.
    val pay = host.call(wechat, "pay", listOf("partnerId", "prepayId", "nonceStr", "timeStamp", "package", "sign").associateWith { "1" })
    WechatApp.open(WechatApp.answer(app))
    show("pay", pay)
  }
}

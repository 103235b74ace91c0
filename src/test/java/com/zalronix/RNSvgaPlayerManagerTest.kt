package com.zalronix

import android.os.Looper
import android.widget.ImageView
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.EventDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.zip.DeflaterOutputStream

@RunWith(RobolectricTestRunner::class)
class RNSvgaPlayerManagerTest {
  private val dispatcher = EventDispatcher()
  private val context = ThemedReactContext(RuntimeEnvironment.getApplication(), 1).also { it.eventDispatcher = dispatcher }
  private val manager = RNSvgaPlayerManager()
  private val view = manager.createView(7, context)

  // An SVGA 2 file of 2 frames at 10 fps: deflated MovieEntity {params (2) {fps (3), frames (4)}}.
  private val source = "file://" + File.createTempFile("two-frames", ".svga").apply {
    DeflaterOutputStream(outputStream()).use { it.write(byteArrayOf(0x12, 4, 0x18, 10, 0x20, 2)) }
  }.path

  private fun idle(milliseconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

  private fun events() = dispatcher.events.map { it.getEventName() to it.getEventData()!!.toHashMap().values.single() }

  @Test
  fun sourcePlaysAndCurrentStateDrivesIt() {
    manager.updateProperty(view, "autoPlay", false)
    manager.updateProperty(view, "source", source)
    idle(1000)
    assertEquals(0, dispatcher.events.size)
    manager.updateProperty(view, "currentState", "start")
    idle(50)
    manager.updateProperty(view, "currentState", "pause")
    idle(1000)
    assertEquals(listOf("topFrame" to 0.0, "topPercentage" to 0.5), events())
    manager.updateProperty(view, "currentState", "stop")
    assertEquals("topFinished" to true, events().last())
  }

  @Test
  fun coverContentWinsOverFitScaleType() {
    manager.updateProperty(view, "fitScaleType", "fitXY")
    assertEquals(ImageView.ScaleType.FIT_XY, view.scaleType)
    manager.updateProperty(view, "coverContent", true)
    manager.updateProperty(view, "fitScaleType", "centerInside")
    assertEquals(ImageView.ScaleType.CENTER_CROP, view.scaleType)
  }

  @Test
  fun eachStepSendsFrameThenPercentageAndTheEndSendsFinished() {
    manager.updateProperty(view, "source", source)
    idle(1000)
    val expected = listOf("topFrame" to 0.0, "topPercentage" to 0.5, "topFrame" to 1.0, "topPercentage" to 1.0, "topFinished" to true)
    assertEquals(expected, events())
    assertEquals(listOf(1), dispatcher.events.map { it.surfaceId }.distinct())
    assertEquals(listOf(7), dispatcher.events.map { it.viewTag }.distinct())
  }

  @Test
  fun restartSwallowsTheFinishOfTheRunItCutsOff() {
    manager.updateProperty(view, "source", source)
    idle(50)
    manager.updateProperty(view, "currentState", "start")
    idle(1000)
    assertEquals(listOf("topFrame", "topPercentage", "topFrame", "topPercentage", "topFrame", "topPercentage", "topFinished"), events().map { it.first })
  }
}

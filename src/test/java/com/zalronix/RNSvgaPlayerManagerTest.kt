/*
 * Checks RNSvgaPlayerManager through the stub SVGA view. Props are set by reflection, the main
 * looper is advanced by hand, and the dispatched events are compared as name and value pairs.
 */
package com.zalronix

import android.widget.ImageView.ScaleType
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.EventDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.zip.DeflaterOutputStream

@RunWith(RobolectricTestRunner::class)
class RNSvgaPlayerManagerTest {
  private val dispatcher = EventDispatcher()
  private val manager = RNSvgaPlayerManager()
  private val view = manager.createView(7, ThemedReactContext(RuntimeEnvironment.getApplication()).also { it.eventDispatcher = dispatcher })

  // An SVGA file of 2 frames at 10 fps.
  private val source = "file://" + File.createTempFile("two-frames", ".svga").apply {
    DeflaterOutputStream(outputStream()).use { it.write(byteArrayOf(0x12, 4, 0x18, 10, 0x20, 2)) }
  }.path

  private fun set(prop: String, value: Any) = manager.updateProperty(view, prop, value)

  private fun idle(milliseconds: Long) = idleMainLooper(milliseconds, MILLISECONDS)

  /**
   * Every event map must hold exactly one entry; otherwise single() throws and the test fails.
   */
  private fun events() = dispatcher.events.map { it.getEventName() to it.getEventData()!!.toHashMap().values.single() }

  @Test
  fun sourcePlaysAndCurrentStateDrivesIt() {
    set("autoPlay", false)
    set("source", source)
    set("currentState", "start")
    // At 10 fps steps are 100 ms apart. Only the step at 0 ms runs (frame 0, (0+1)/2 = 0.5); pause
    // sends no event, and stop adds the finish.
    idle(50)
    set("currentState", "pause")
    idle(1000)
    set("currentState", "stop")
    assertEquals(listOf("topFrame" to 0.0, "topPercentage" to 0.5, "topFinished" to true), events())
  }

  @Test
  fun coverContentWinsOverFitScaleType() {
    set("fitScaleType", "FIT_XY")
    assertEquals(ScaleType.FIT_XY, view.scaleType)
    set("coverContent", true)
    assertEquals(ScaleType.CENTER_CROP, view.scaleType)
  }

  @Test
  fun eachStepSendsFrameThenPercentage() {
    set("source", source)
    idle(1000)
    // Steps at 0 and 100 ms give frames 0 and 1 with 0.5 and 1.0; at 200 ms the run ends, and that
    // finish is dropped.
    assertEquals(listOf("topFrame" to 0.0, "topPercentage" to 0.5, "topFrame" to 1.0, "topPercentage" to 1.0), events().dropLast(1))
  }

  @Test
  fun restartSwallowsTheFinishOfTheRunItCutsOff() {
    set("source", source)
    idle(50)
    set("currentState", "start")
    idle(1000)
    // The restart at 50 ms cuts off the first run after one step, yet only one true appears, from
    // the second run's end.
    assertEquals(listOf(0.0, 0.5, 0.0, 0.5, 1.0, 1.0, true), events().map { it.second })
  }
}

// Stand-in for SVGAPlayer (a renderer, served by no reachable registry): draws nothing, but plays the
// timeline. A run steps its frames on the main looper at the item's fps, calling onStep(frame,
// (frame + 1) / frames), then onFinished(); starting or stopping a run that has not ended ends it with
// onFinished() first. A paused run stays unended.
package com.opensource.svgaplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageView

interface SVGACallback {
  fun onPause()
  fun onFinished()
  fun onRepeat()
  fun onStep(frame: Int, percentage: Double)
}

class SVGAVideoEntity(val fps: Int, val frames: Int)

open class SVGAImageView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
  ImageView(context, attrs, defStyleAttr) {
  private val handler = Handler(Looper.getMainLooper())
  private var callback: SVGACallback? = null
  private var videoItem: SVGAVideoEntity? = null
  private var frame = -1 // the next frame of the running run; -1 when none runs

  private val stepper = object : Runnable {
    override fun run() {
      val item = videoItem ?: return
      if (frame == item.frames) {
        endRun()
        return
      }
      callback?.onStep(frame, (frame + 1).toDouble() / item.frames)
      frame++
      handler.postDelayed(this, 1000L / item.fps)
    }
  }

  fun setCallback(callback: SVGACallback) { this.callback = callback }

  fun setVideoItem(videoItem: SVGAVideoEntity?) {
    stopAnimation()
    this.videoItem = videoItem
  }

  fun startAnimation() {
    endRun()
    if (videoItem == null) return
    frame = 0
    handler.post(stepper)
  }

  fun pauseAnimation() {
    handler.removeCallbacks(stepper)
    callback?.onPause()
  }

  fun stopAnimation() = endRun()

  private fun endRun() {
    handler.removeCallbacks(stepper)
    if (frame < 0) return
    frame = -1
    callback?.onFinished()
  }
}

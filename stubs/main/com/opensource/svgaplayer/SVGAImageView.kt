// Stand-in for SVGAPlayer (a renderer served by no registry): draws nothing; steps the frames on the main
// looper at fps; a start or stop ends a run with onFinished(). The parser works on the caller's thread.
package com.opensource.svgaplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageView
import java.io.InputStream
import java.net.URL
import java.util.zip.InflaterInputStream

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
      // A run ends after its last frame and onRepeat is never called, whereas SVGAPlayer's
      // SVGAImageView with loops left at 0 keeps repeating and reports each repeat through
      // onRepeat.
      if (frame == item.frames) return endRun()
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

class SVGAParser(private val context: Context) {
  interface ParseCompletion {
    fun onComplete(videoItem: SVGAVideoEntity)
    fun onError()
  }

  fun decodeFromAssets(name: String, callback: ParseCompletion) = decode(callback) { context.assets.open(name) }

  fun decodeFromURL(url: URL, callback: ParseCompletion) = decode(callback) { url.openStream() }

  private fun decode(callback: ParseCompletion, open: () -> InputStream) {
    val item = runCatching {
      val params = fields(fields(open().use { InflaterInputStream(it).readBytes() })[2] as ByteArray)
      SVGAVideoEntity((params[3] as Long).toInt(), (params[4] as Long).toInt())
    }.getOrNull()
    if (item == null) callback.onError() else callback.onComplete(item)
  }

  // SVGA 2: deflated protobuf MovieEntity, params = field 2 {fps = 3, frames = 4}. Varints as Long,
  // length-delimited fields as bytes.
  private fun fields(bytes: ByteArray): Map<Int, Any> {
    val fields = mutableMapOf<Int, Any>()
    var at = 0
    fun varint(): Long {
      var value = 0L
      var shift = 0
      do {
        val byte = bytes[at++].toInt()
        value = value or ((byte and 0x7f).toLong() shl shift)
        shift += 7
      } while (byte and 0x80 != 0)
      return value
    }
    while (at < bytes.size) {
      val key = varint().toInt()
      when (key and 7) {
        0 -> fields[key shr 3] = varint()
        2 -> varint().toInt().let { fields[key shr 3] = bytes.copyOfRange(at, at + it); at += it }
        5 -> at += 4
        else -> error("wire type ${key and 7}")
      }
    }
    return fields
  }
}

// Stand-in for SVGAPlayer's parser (see SVGAImageView): reads fps and frames from an SVGA 2 file, a
// zlib-deflated protobuf MovieEntity whose field 2 holds the params {fps = 3, frames = 4}. It decodes
// on the caller's thread and calls back before it returns.
package com.opensource.svgaplayer

import android.content.Context
import java.io.InputStream
import java.net.URL
import java.util.zip.InflaterInputStream

class SVGAParser(private val context: Context) {
  interface ParseCompletion {
    fun onComplete(videoItem: SVGAVideoEntity)
    fun onError()
  }

  fun decodeFromAssets(name: String, callback: ParseCompletion) = decode(callback) { context.assets.open(name) }

  fun decodeFromURL(url: URL, callback: ParseCompletion) = decode(callback) { url.openStream() }

  private fun decode(callback: ParseCompletion, open: () -> InputStream) {
    val item = try {
      val params = fields(open().use { InflaterInputStream(it).readBytes() })[2] as ByteArray
      val values = fields(params)
      SVGAVideoEntity((values[3] as Long).toInt(), (values[4] as Long).toInt())
    } catch (error: Exception) {
      null
    }
    if (item == null) callback.onError() else callback.onComplete(item)
  }

  // Protobuf fields by number: a varint as Long, a length-delimited field as its bytes.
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
        1 -> at += 8
        2 -> varint().toInt().let { fields[key shr 3] = bytes.copyOfRange(at, at + it); at += it }
        5 -> at += 4
        else -> throw IllegalArgumentException("wire type ${key and 7}")
      }
    }
    return fields
  }
}

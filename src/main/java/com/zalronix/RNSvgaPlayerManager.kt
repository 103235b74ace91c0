/*
 * Maps React Native props of an RNSvgaPlayer onto the view. The source is parsed by SVGAParser,
 * from a URL or from app assets, and on success the movie is set on the view and started only if
 * autoPlay is already true at that moment. coverContent and fitScaleType are stored and then
 * applied together through updateContentScaleType. currentState is stored and drives start, pause
 * or stop. The exported map gives each top-prefixed event its JavaScript handler name.
 */
package com.zalronix

import android.widget.ImageView
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import java.net.URL

class RNSvgaPlayerManager : SimpleViewManager<RNSvgaPlayer>() {

    override fun getName() = "RNSvgaPlayer"

    override fun createViewInstance(reactContext: ThemedReactContext) = RNSvgaPlayer(reactContext, null, 0)

    /**
     * Each key matches a name returned by a TopEvent subclass, which is how a dispatched event
     * finds its handler.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> = mapOf(
        "topFinished" to mapOf("registrationName" to "onFinished"),
        "topFrame" to mapOf("registrationName" to "onFrame"),
        "topPercentage" to mapOf("registrationName" to "onPercentage")
    )

    // An asset name, or a URL when it holds "://".
    @ReactProp(name = "source")
    fun setSource(view: RNSvgaPlayer, source: String?) {
        // A null or empty source is ignored, so the view keeps the movie it already has.
        if (source.isNullOrEmpty()) return
        val completion = object : SVGAParser.ParseCompletion {
            override fun onComplete(videoItem: SVGAVideoEntity) {
                view.setVideoItem(videoItem)
                if (view.autoPlay) view.startAnimationSafely()
            }

            override fun onError() = Unit
        }
        val parser = SVGAParser(view.context)
        if ("://" in source) parser.decodeFromURL(URL(source), completion)
        else parser.decodeFromAssets(source, completion)
    }

    @ReactProp(name = "autoPlay")
    fun setAutoPlay(view: RNSvgaPlayer, autoPlay: Boolean) { view.autoPlay = autoPlay }

    @ReactProp(name = "coverContent")
    fun setCoverContent(view: RNSvgaPlayer, coverContent: Boolean) {
        view.coverContent = coverContent
        view.updateContentScaleType()
    }

    // An ImageView.ScaleType name, such as "FIT_XY".
    @ReactProp(name = "fitScaleType")
    fun setFitScaleType(view: RNSvgaPlayer, fitScaleType: String?) {
        // Null gives FIT_CENTER; a name outside the enum makes valueOf throw
        // IllegalArgumentException.
        view.fitScaleType = fitScaleType?.let { ImageView.ScaleType.valueOf(it) } ?: ImageView.ScaleType.FIT_CENTER
        view.updateContentScaleType()
    }

    @ReactProp(name = "currentState")
    fun setCurrentState(view: RNSvgaPlayer, currentState: String?) {
        view.currentState = currentState
        when (currentState) {
            "start" -> view.startAnimationSafely()
            "pause" -> view.pauseAnimation()
            "stop" -> view.stopAnimation()
        }
    }
}

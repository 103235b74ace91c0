/*
 * Shows an SVGA animation inside a React Native view and reports playback to JS as events. The
 * callback set up in init sends a frame event and a percentage event on every step, and a finished
 * event when playback ends. All events go through the dispatcher for this view's id. The view's
 * context must be a ThemedReactContext, or the casts throw.
 */
package com.zalronix

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGAImageView
import com.zalronix.events.TopFinishedEvent
import com.zalronix.events.TopFrameEvent
import com.zalronix.events.TopPercentageEvent

class RNSvgaPlayer(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : SVGAImageView(context, attrs, defStyleAttr) {

    var coverContent: Boolean = false
    var currentState: String? = null
    // Set while an animation is being started, so the finish callback of the previous run is ignored
    private var isStarting: Boolean = false
    var autoPlay: Boolean = true
    var fitScaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER

    /**
     * The setters of coverContent and fitScaleType do not apply the change, so call this after
     * changing either one; coverContent wins with CENTER_CROP.
     */
    fun updateContentScaleType() {
        scaleType = if (coverContent) ImageView.ScaleType.CENTER_CROP else fitScaleType
    }

    init {
        setCallback(object : SVGACallback {
            override fun onFinished() {
                // A finish that arrives after startAnimationSafely but before the first step of
                // the new run is dropped.
                if(!isStarting) {
                    val eventData: WritableMap = Arguments.createMap()
                    eventData.putBoolean("finished", true)
                    val reactContext = this@RNSvgaPlayer.context as ThemedReactContext
                    // If no dispatcher is found for this id, the event is not sent and nothing
                    // signals it.
                    val dispatcher: EventDispatcher? = UIManagerHelper.getEventDispatcherForReactTag(
                        reactContext,
                        id
                    )
                    val surfaceId = UIManagerHelper.getSurfaceId(this@RNSvgaPlayer)
                    val finishedEvent: Event<*> = TopFinishedEvent(surfaceId, id, eventData)
                    dispatcher?.dispatchEvent(finishedEvent)
                }
            }

            override fun onPause() {
            }

            override fun onRepeat() {
            }

            override fun onStep(frame: Int, percentage: Double) {
                // The first step of the new run clears the flag, so finishes after this point are
                // reported again.
                isStarting = false
                val frameData: WritableMap = Arguments.createMap()
                val percentageData: WritableMap = Arguments.createMap()
                // The frame index is sent as a double under "value", so frame 12 arrives as 12.0.
                frameData.putDouble("value", frame.toDouble())
                percentageData.putDouble("value", percentage)
                val surfaceId = UIManagerHelper.getSurfaceId(context)
                val frameEvent = TopFrameEvent(surfaceId, id, frameData)
                val percentageEvent = TopPercentageEvent(surfaceId, id, percentageData)
                val reactContext =
                    context as ThemedReactContext
                val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
                dispatcher?.dispatchEvent(frameEvent)
                dispatcher?.dispatchEvent(percentageEvent)
            }
        })
    }


    /**
     * The flag must be set before startAnimation so a finish fired while restarting is ignored.
     */
    fun startAnimationSafely(){
        isStarting = true
        startAnimation()
    }

    /**
     * Uses the same lookup as the callbacks, and skips the event when no dispatcher exists.
     */
    protected fun dispatchEvent(event: Event<*>) {
        val reactContext = context as ThemedReactContext
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(
            reactContext,
            id
        )
        dispatcher?.dispatchEvent(event)
    }
}

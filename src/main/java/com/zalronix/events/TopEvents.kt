/*
 * Wraps a view's event in React Native's Event type. Each subclass fixes the event name, which
 * must match a key in RNSvgaPlayerManager's exported map, and returns the caller-built WritableMap
 * as the payload.
 */
package com.zalronix.events

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

open class TopEvent(surfaceId: Int, viewId: Int, private val eventName: String, private val eventData: WritableMap) :
    Event<TopEvent>(surfaceId, viewId) {

    override fun getEventName() = eventName

    override fun getEventData() = eventData
}

class TopFinishedEvent(surfaceId: Int, viewId: Int, eventData: WritableMap) :
    TopEvent(surfaceId, viewId, "topFinished", eventData)

class TopFrameEvent(surfaceId: Int, viewId: Int, eventData: WritableMap) :
    TopEvent(surfaceId, viewId, "topFrame", eventData)

class TopPercentageEvent(surfaceId: Int, viewId: Int, eventData: WritableMap) :
    TopEvent(surfaceId, viewId, "topPercentage", eventData)

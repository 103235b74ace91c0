// Stand-in for React Native's Event and EventDispatcher, which keeps the events.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

abstract class Event<T : Event<T>>(val surfaceId: Int, val viewTag: Int) {
  abstract fun getEventName(): String
  open fun getEventData(): WritableMap? = null
}

class EventDispatcher {
  val events = mutableListOf<Event<*>>()

  fun dispatchEvent(event: Event<*>) { events += event }
}

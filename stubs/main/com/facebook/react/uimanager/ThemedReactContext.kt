// Stand-in for React Native's ThemedReactContext and UIManagerHelper (native). The host attaches the
// EventDispatcher.
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import com.facebook.react.uimanager.events.EventDispatcher

class ThemedReactContext(base: Context) : ContextWrapper(base) {
  var eventDispatcher: EventDispatcher? = null
}

object UIManagerHelper {
  fun getEventDispatcherForReactTag(context: ThemedReactContext, reactTag: Int) = context.eventDispatcher

  // No Fabric surface, as in the legacy renderer.
  fun getSurfaceId(context: Context) = -1

  fun getSurfaceId(view: View) = -1
}

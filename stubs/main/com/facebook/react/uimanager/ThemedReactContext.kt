// Stand-in for React Native's ThemedReactContext and UIManagerHelper (react-android's event dispatch is
// native, JNI). The host's part: a caller attaches an EventDispatcher to the context and reads its events.
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import com.facebook.react.uimanager.events.EventDispatcher

class ThemedReactContext(base: Context, val surfaceId: Int) : ContextWrapper(base) {
  var eventDispatcher: EventDispatcher? = null
}

object UIManagerHelper {
  fun getEventDispatcherForReactTag(context: ThemedReactContext, reactTag: Int) = context.eventDispatcher

  fun getSurfaceId(context: Context) = (context as? ThemedReactContext)?.surfaceId ?: -1

  fun getSurfaceId(view: View) = getSurfaceId(view.context)
}

// Stand-in for React Native's SimpleViewManager; createView and updateProperty are the host's part.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.uimanager.annotations.ReactProp

abstract class SimpleViewManager<T : View> {
  abstract fun getName(): String
  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T
  open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null

  fun createView(reactTag: Int, reactContext: ThemedReactContext) =
    createViewInstance(reactContext).apply { id = reactTag }

  fun updateProperty(view: T, name: String, value: Any?) {
    // Hands the value over as given, where React Native gives a null boolean prop its ReactProp
    // default.
    javaClass.methods.first { it.getAnnotation(ReactProp::class.java)?.name == name }.invoke(this, view, value)
  }
}

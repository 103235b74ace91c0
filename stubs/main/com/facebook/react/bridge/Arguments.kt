// Stand-in for React Native's Arguments and WritableMap (native in react-android).
package com.facebook.react.bridge

object Arguments {
  fun createMap() = WritableMap()
}

class WritableMap {
  private val values = HashMap<String, Any?>()

  fun putBoolean(key: String, value: Boolean) { values[key] = value }
  fun putDouble(key: String, value: Double) { values[key] = value }
  fun toHashMap() = HashMap(values)
}

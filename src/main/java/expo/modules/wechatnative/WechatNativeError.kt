package expo.modules.wechatnative

// Carries WeChat's response map as the cause of a rejection.
class WechatNativeError(val response: Map<String, Any?>) : Exception(response.toString())

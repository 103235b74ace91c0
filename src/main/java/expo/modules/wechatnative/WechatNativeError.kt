package expo.modules.wechatnative

// WeChat's response, as a rejection's cause.
class WechatNativeError(val response: Map<String, Any?>) : Exception(response.toString())

// Stand-in for Expo's Promise: records how JavaScript sees it settle.
package expo.modules.kotlin

class Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null
  var cause: Throwable? = null

  fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    settled = true
    this.code = code
    this.message = message
    this.cause = cause
  }
}

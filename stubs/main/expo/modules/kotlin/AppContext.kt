// Stand-in for the Expo modules core host (JNI/JSI, not served): creates modules, calls their functions
// on this thread, keeps the events sent.
package expo.modules.kotlin

import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class AppContext(val reactContext: Context?) {
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  private val definitions = mutableMapOf<Module, ModuleDefinitionBuilder>()

  fun <T : Module> create(module: T): T {
    module.appContext = this
    definitions[module] = module.definition().apply { onCreate() }
    return module
  }

  // A function taking one argument more than given gets the promise; else its result resolves it.
  fun call(module: Module, name: String, vararg args: Any?): Promise {
    val promise = Promise()
    val function = definitions.getValue(module).functions.getValue(name)
    val takesPromise = function.arity > args.size
    try {
      val result = function.body(if (takesPromise) args.toList() + promise else args.toList())
      if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
    } catch (error: Throwable) {
      promise.reject("ERR_UNEXPECTED", error.message, error)
    }
    return promise
  }

  fun newIntent(intent: Intent) = definitions.values.forEach { it.onNewIntent(intent) }

  fun destroy() = definitions.values.forEach { it.onDestroy() }
}

// What JavaScript sees of a promise.
class Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    settled = true
    this.code = code
    this.message = message
  }
}

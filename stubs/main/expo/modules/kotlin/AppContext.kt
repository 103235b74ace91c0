// Stand-in for the Expo modules core host (its Android runtime is JNI/JSI and is not served as a jar).
// Holds what a module reads (reactContext) and does the host's part: creates a module and runs its
// OnCreate, calls a function by name (a throw becomes a rejection), delivers events to "JavaScript"
// (the events list) and new intents to the modules, and runs OnDestroy. Functions run on the caller's thread.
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
    definitions[module] = module.definition()
    definitions.getValue(module).onCreate()
    return module
  }

  // The function gets a Promise as its last argument when it takes one more argument than given;
  // otherwise its return value resolves the promise.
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

  fun sendEvent(module: Module, name: String, body: Map<String, Any?>?) {
    if (name in definitions[module]?.events.orEmpty()) events += name to body
  }

  fun newIntent(intent: Intent) = definitions.values.forEach { it.onNewIntent(intent) }

  fun destroy() {
    definitions.values.forEach { it.onDestroy() }
    definitions.clear()
  }
}

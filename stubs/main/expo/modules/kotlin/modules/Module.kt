// Stand-in for Expo's Module and ModuleDefinition DSL.
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>?) {
    appContext.events += name to body
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class AsyncFunctionComponent(val arity: Int, val body: (List<Any?>) -> Any?) {
  fun runOnQueue(queue: Queues) = this
}

@Suppress("UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  val functions = mutableMapOf<String, AsyncFunctionComponent>()
  var onCreate: () -> Unit = {}
  var onDestroy: () -> Unit = {}
  var onNewIntent: (Intent) -> Unit = {}

  /**
   * Both are ignored here; in Expo, Name sets the module's JavaScript name and Events declares the
   * events it can send.
   */
  fun Name(name: String) = Unit
  fun Events(vararg names: String) = Unit
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  fun OnNewIntent(body: (Intent) -> Unit) { onNewIntent = body }

  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) = add(name, 1) { body(it[0] as P0) }

  fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) = add(name, 2) { body(it[0] as P0, it[1] as P1) }

  fun <P0, P1, P2, R> AsyncFunction(name: String, body: (P0, P1, P2) -> R) = add(name, 3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  private fun add(name: String, arity: Int, body: (List<Any?>) -> Any?) =
    AsyncFunctionComponent(arity, body).also { functions[name] = it }
}

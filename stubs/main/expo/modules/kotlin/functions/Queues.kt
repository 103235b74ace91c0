// Stand-in for Expo's queues (see AppContext): the host here runs every function on the caller's thread.
package expo.modules.kotlin.functions

enum class Queues { MAIN }

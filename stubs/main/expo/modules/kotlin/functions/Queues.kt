// Stand-in for Expo's queues (AppContext runs all on the caller's thread).
package expo.modules.kotlin.functions

enum class Queues { MAIN }

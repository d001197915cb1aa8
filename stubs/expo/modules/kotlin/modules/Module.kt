// Stand-in for Expo's Module (expo-modules-core): a native module the host creates, with its context
// and its events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  internal var emitter: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinitionData

  /** Sends an event to JavaScript: here, to the listener the host's caller set. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) = emitter(name, body)
}

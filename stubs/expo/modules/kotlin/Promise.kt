// Stand-in for Expo's Promise (expo-modules-core): how a module settles a JavaScript call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

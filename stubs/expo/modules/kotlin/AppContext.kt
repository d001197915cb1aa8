// Stand-in for Expo's AppContext (expo-modules-core): what the host hands each module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  /** The application context, as React's context wraps it. */
  val reactContext: Context?,
  private val activity: () -> Activity?,
) {
  /** The activity the host is attached to, or null while none is. */
  val currentActivity: Activity? get() = activity()
}

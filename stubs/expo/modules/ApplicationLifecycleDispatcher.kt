// Stand-in for Expo's ApplicationLifecycleDispatcher: hands the application's creation and configuration
// changes to the listeners that Expo packages register. No package registers one here.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  private val listeners = emptyList<(Application, Configuration?) -> Unit>()

  fun onApplicationCreate(application: Application) = listeners.forEach { it(application, null) }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners.forEach { it(application, newConfig) }
}

// Stand-in for the list that Expo's autolinking generates: the app's Expo modules.
package expo.modules

import expo.modules.kotlin.modules.Module

object ExpoModulesPackageList {
  private val classes = listOf(
    "com.elrania.raldatro.sensors.DriftSensorsModule",
    "com.raldatro.auth.DriftAuthModule",
    "expo.modules.sqlite.DriftSqliteModule",
  )

  fun modules(): List<Module> = classes.mapNotNull { name ->
    runCatching { Class.forName(name) }.getOrNull()?.getDeclaredConstructor()?.newInstance() as Module?
  }
}

// Stand-in for the list that Expo's autolinking generates: the app's Expo modules.
package expo.modules

import com.elrania.raldatro.sensors.DriftSensorsModule
import com.raldatro.auth.DriftAuthModule
import expo.modules.kotlin.modules.Module
import expo.modules.sqlite.DriftSqliteModule

object ExpoModulesPackageList {
  fun modules(): List<Module> = listOf(DriftSensorsModule(), DriftAuthModule(), DriftSqliteModule())
}

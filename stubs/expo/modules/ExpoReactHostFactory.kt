// Stand-in for Expo's ExpoReactHostFactory: builds the ReactHost with the app's Expo modules, as
// autolinking lists them.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<Any>): ReactHost =
    ReactHost(context, ExpoModulesPackageList.modules())
}

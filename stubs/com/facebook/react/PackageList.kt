// Stand-in for React Native's autolinked PackageList. No React package is linked here: the app's native
// modules are Expo modules, which ExpoReactHostFactory creates.
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
  val packages = ArrayList<Any>()
}

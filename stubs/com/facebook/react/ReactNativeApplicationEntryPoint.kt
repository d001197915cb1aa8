// Stand-in for React Native's ReactNativeApplicationEntryPoint. The real one loads React Native's native
// libraries; there are none here, so loading records only that it happened.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  fun loadReactNative(context: Context) {
    loaded = true
  }
}

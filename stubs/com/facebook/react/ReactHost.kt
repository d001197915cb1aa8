// Stand-in for React Native's ReactHost together with the part of Expo's module host that it carries:
// it holds the app's modules, gives them an AppContext, tells them the activity's lifecycle, and lets a
// caller invoke a module function by name as the JavaScript bridge does and listen to module events.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.LifecycleEvent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class ReactHost(context: Context, modules: List<Module>) {
  var currentActivity: Activity? = null
    private set

  /** The JavaScript side's listener: module name, event name, body. */
  var eventListener: ((String, String, Map<String, Any?>?) -> Unit)? = null

  private val definitions: Map<String, ModuleDefinitionData>

  init {
    val appContext = AppContext(context.applicationContext) { currentActivity }
    definitions = modules.associate { module ->
      module.appContext = appContext
      val definition = module.definition()
      module.emitter = { event, body -> eventListener?.invoke(definition.name, event, body) }
      definition.name to definition
    }
  }

  val moduleNames: Set<String> get() = definitions.keys

  fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
    val target = definitions[module]?.functions?.get(function)
      ?: return promise.reject("ERR_UNDEFINED", "$module.$function is not a function.", null)
    target.call(args, promise)
  }

  fun onHostCreate(activity: Activity) {
    currentActivity = activity
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
    dispatch(LifecycleEvent.ActivityEntersForeground)
  }

  fun onHostPause(activity: Activity) = dispatch(LifecycleEvent.ActivityEntersBackground)

  fun onHostDestroy(activity: Activity) {
    dispatch(LifecycleEvent.ActivityDestroys)
    if (currentActivity === activity) currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    definitions.values.forEach { definition -> definition.activityResults.forEach { it(activity, payload) } }
  }

  /** Tears the React instance down: each module's OnDestroy runs. */
  fun destroy() = dispatch(LifecycleEvent.Destroy)

  private fun dispatch(event: LifecycleEvent) =
    definitions.values.forEach { definition -> definition.lifecycle[event]?.forEach { it() } }
}

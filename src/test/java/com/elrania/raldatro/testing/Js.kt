package com.elrania.raldatro.testing

import android.os.Looper
import com.elrania.raldatro.dev.MainActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import expo.modules.kotlin.Promise
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** How a JavaScript call settled: a value, or a rejection's code and message. */
data class Settled(val value: Any?, val code: String? = null, val message: String? = null) {
  val resolved get() = code == null
}

/** One event a module sent, as JavaScript receives it. */
data class JsEvent(val module: String, val name: String, val body: Map<String, Any?>?)

/** The app started as Android starts it, seen from the JavaScript side. */
class JsApp {
  val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
  val host: ReactHost = (activity.get().application as ReactApplication).reactHost
  val events = mutableListOf<JsEvent>()

  init {
    host.eventListener = { module, name, body -> synchronized(events) { events += JsEvent(module, name, body) } }
  }

  fun events(name: String): List<JsEvent> = synchronized(events) { events.filter { it.name == name } }

  /** Calls a module function as the bridge does; the main looper runs until the call settles. */
  fun call(module: String, function: String, vararg args: Any?, timeoutMs: Long = 10_000): Settled {
    var settled: Settled? = null
    host.call(module, function, args.toList(), object : Promise {
      override fun resolve(value: Any?) {
        settled = Settled(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        settled = Settled(null, code, message)
      }
    })
    val deadline = System.currentTimeMillis() + timeoutMs
    while (settled == null) {
      check(System.currentTimeMillis() < deadline) { "$module.$function did not settle" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(1)
    }
    return settled!!
  }
}

package com.elrania.raldatro.dev

import com.elrania.raldatro.testing.JsApp
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): starts the app as Android does, then runs a file of JavaScript-side calls, one per line,
 * `Module.function [json arguments]`, printing each result or rejection and every event the modules send.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
  @Test
  fun run() {
    val app = JsApp()
    val activity = app.activity.get()
    println("started ${activity.application.javaClass.simpleName}, ${activity.javaClass.simpleName} ${activity.lifecycle.currentState}, theme ${activity.resources.getResourceEntryName(R.style.AppTheme)}")
    println("modules ${app.host.moduleNames.joinToString()}")
    app.host.eventListener = { module, name, body -> println("event $module.$name ${body?.let(::JSONObject)}") }
    File(System.getProperty("calls") ?: "examples/calls.txt").readLines()
      .map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }
      .forEach { line ->
        val call = line.substringBefore(' ')
        val args = JSONArray(line.substringAfter(' ', "[]"))
        println("> $line")
        val settled = app.call(call.substringBefore('.'), call.substringAfter('.'), *List(args.length()) { js(args.get(it)) }.toTypedArray())
        println(if (settled.resolved) "< ${JSONObject.wrap(settled.value)}" else "< rejected ${settled.code}: ${settled.message}")
      }
  }

  /** JSON as the bridge hands it over: objects as maps, arrays as lists, numbers as Double. */
  private fun js(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { js(value.get(it)) }
    is JSONArray -> List(value.length()) { js(value.get(it)) }
    is Number -> value.toDouble()
    else -> value
  }
}

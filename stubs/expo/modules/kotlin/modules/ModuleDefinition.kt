// Stand-in for Expo's module definition DSL (expo-modules-core): records a module's name, events,
// functions and lifecycle blocks, and calls a function the way the bridge does.
package expo.modules.kotlin.modules

import android.app.Activity
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.Queues
import java.util.concurrent.Executors
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

enum class LifecycleEvent { ActivityEntersForeground, ActivityEntersBackground, ActivityDestroys, Destroy }

/** The class a parameter of type T is converted to. */
inline fun <reified T> type(): Class<*> = (typeOf<T>().classifier as KClass<*>).javaObjectType

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, ModuleFunction>,
  val lifecycle: Map<LifecycleEvent, List<() -> Unit>>,
  val activityResults: List<(Activity, OnActivityResultPayload) -> Unit>,
)

/** One function of a module: JavaScript arguments are converted to the body's parameter types. */
open class ModuleFunction(
  val name: String,
  private val types: List<Class<*>>,
  private val body: (Array<Any?>) -> Any?,
) {
  internal open fun call(args: List<Any?>, promise: Promise) = settle(args, promise)

  protected fun settle(args: List<Any?>, promise: Promise) {
    try {
      val takesPromise = types.lastOrNull() == Promise::class.java
      val declared = if (takesPromise) types.dropLast(1) else types
      // This stub requires exactly as many arguments as the function declares, unlike Expo, which
      // lets JavaScript leave out trailing arguments whose Kotlin types are nullable. For example,
      // a body (Int, String?) called with one argument is rejected here.
      require(args.size == declared.size) {
        "Function '$name' takes ${declared.size} arguments, got ${args.size}."
      }
      val converted = args.zip(declared) { value, type -> convert(value, type) }
      val result = body((if (takesPromise) converted + promise else converted).toTypedArray())
      if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
    } catch (error: Throwable) {
      promise.reject("ERR_UNEXPECTED", error.message, error)
    }
  }

  private fun convert(value: Any?, type: Class<*>): Any? {
    val converted = when {
      value !is Number -> value
      type == Integer::class.java -> value.toInt()
      type == java.lang.Long::class.java -> value.toLong()
      type == java.lang.Double::class.java -> value.toDouble()
      type == java.lang.Float::class.java -> value.toFloat()
      else -> value
    }
    require(converted == null || type.isInstance(converted)) {
      "Argument of type ${converted!!::class.java.simpleName} cannot be cast to ${type.simpleName}."
    }
    return converted
  }
}

/** A synchronous function: it runs on the caller's thread. */
class SyncFunction(name: String, types: List<Class<*>>, body: (Array<Any?>) -> Any?) :
  ModuleFunction(name, types, body)

/** An asynchronous function: on the main looper with runOnQueue(Queues.MAIN), else off it. */
class AsyncFunction(name: String, types: List<Class<*>>, body: (Array<Any?>) -> Any?) :
  ModuleFunction(name, types, body) {
  private var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues): AsyncFunction = apply { this.queue = queue }

  override fun call(args: List<Any?>, promise: Promise) {
    val run = Runnable { settle(args, promise) }
    if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else background.execute(run)
  }

  private companion object {
    val background = Executors.newSingleThreadExecutor { Thread(it, "expo-modules-async").apply { isDaemon = true } }
  }
}

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val events = mutableListOf<String>()
  private val functions = linkedMapOf<String, ModuleFunction>()
  private val lifecycle = mutableMapOf<LifecycleEvent, MutableList<() -> Unit>>()
  private val activityResults = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun <F : ModuleFunction> register(function: F): F = function.also { functions[it.name] = it }

  /**
   * In this stub a synchronous Function settles through the same Promise path as an AsyncFunction,
   * resolving its result or rejecting with its error. In Expo, a Function returns its value to
   * JavaScript directly, and an error throws there.
   */
  fun Function(name: String, body: () -> Any?) = register(SyncFunction(name, emptyList()) { body() })

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) = register(AsyncFunction(name, emptyList()) { body() })

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(AsyncFunction(name, listOf(type<P0>())) { body(it[0] as P0) })

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    register(
      AsyncFunction(name, listOf(type<P0>(), type<P1>())) {
        body(it[0] as P0, it[1] as P1)
      }
    )

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = register(
    AsyncFunction(name, listOf(type<P0>(), type<P1>(), type<P2>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }
  )

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = register(
    AsyncFunction(name, listOf(type<P0>(), type<P1>(), type<P2>(), type<P3>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }
  )

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = register(
    AsyncFunction(name, listOf(type<P0>(), type<P1>(), type<P2>(), type<P3>(), type<P4>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
    }
  )

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> R,
  ) = register(
    AsyncFunction(name, listOf(type<P0>(), type<P1>(), type<P2>(), type<P3>(), type<P4>(), type<P5>(), type<P6>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6)
    }
  )

  fun OnActivityEntersForeground(body: () -> Unit) = on(LifecycleEvent.ActivityEntersForeground, body)

  fun OnActivityEntersBackground(body: () -> Unit) = on(LifecycleEvent.ActivityEntersBackground, body)

  fun OnActivityDestroys(body: () -> Unit) = on(LifecycleEvent.ActivityDestroys, body)

  fun OnDestroy(body: () -> Unit) = on(LifecycleEvent.Destroy, body)

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    activityResults += body
  }

  private fun on(event: LifecycleEvent, body: () -> Unit) {
    lifecycle.getOrPut(event) { mutableListOf() } += body
  }

  fun build() = ModuleDefinitionData(
    checkNotNull(name) { "A module definition needs a Name." },
    events.toList(),
    functions.toMap(),
    lifecycle.mapValues { it.value.toList() },
    activityResults.toList(),
  )
}

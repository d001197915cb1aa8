// Part of the React Native host stand-in: the Lifecycle that ReactActivity, a LifecycleOwner, reports.
package com.facebook.react

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Lifecycling

class ReactActivityLifecycle(private val owner: LifecycleOwner) : Lifecycle() {
  private val observers = linkedMapOf<LifecycleObserver, LifecycleEventObserver>()
  private var state = State.INITIALIZED

  override val currentState: State get() = state

  /** A new observer is brought up to the current state, as androidx's registry does. */
  override fun addObserver(observer: LifecycleObserver) {
    val adapter = Lifecycling.lifecycleEventObserver(observer)
    observers[observer] = adapter
    var reached = State.INITIALIZED
    while (reached < state) {
      val event = Event.upFrom(reached) ?: break
      adapter.onStateChanged(owner, event)
      reached = event.targetState
    }
  }

  override fun removeObserver(observer: LifecycleObserver) {
    observers.remove(observer)
  }

  fun handle(event: Event) {
    state = event.targetState
    observers.values.toList().forEach { it.onStateChanged(owner, event) }
  }
}

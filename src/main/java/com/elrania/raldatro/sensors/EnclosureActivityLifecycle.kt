/*
 * Watches at most one lifecycle owner at a time and turns its start and stop events into
 * onVisible(true) and onVisible(false). observe removes the observer from the previous owner
 * before adding it to the new one. A destroy event detaches it, which makes observing false.
 */
package com.elrania.raldatro.sensors

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Follows the activity's lifecycle: started is visible, stopped is hidden, destroyed ends observing. */
internal class EnclosureActivityLifecycle(private val onVisible: (Boolean) -> Unit) : LifecycleEventObserver {
    private var owner: LifecycleOwner? = null

    val observing: Boolean get() = owner != null

    fun observe(owner: LifecycleOwner?) {
        // Passing the same owner again is a no-op, so the observer is never added twice.
        if (owner === this.owner) return
        this.owner?.lifecycle?.removeObserver(this)
        this.owner = owner
        owner?.lifecycle?.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> onVisible(true)
            Lifecycle.Event.ON_STOP -> onVisible(false)
            Lifecycle.Event.ON_DESTROY -> observe(null)
            else -> Unit
        }
    }
}

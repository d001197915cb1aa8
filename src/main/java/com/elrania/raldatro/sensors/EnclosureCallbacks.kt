/*
 * Holds one attached host and a generation counter: invalidate detaches the host and bumps the
 * generation, so accepts rejects callbacks that captured an earlier generation or host.
 */
package com.elrania.raldatro.sensors

internal class EnclosureCallbacks<T : Any> {
    var generation = 0
        private set
    var host: T? = null
        private set

    fun attach(value: T) {
        check(host == null)
        host = value
    }

    fun invalidate(): T? {
        generation++
        val old = host
        host = null
        return old
    }

    fun accepts(expected: Int, value: T): Boolean = generation == expected && host === value
}

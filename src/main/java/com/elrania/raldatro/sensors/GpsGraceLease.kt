/*
 * Tracks a single grace deadline after GPS is left, plus a flag recording whether GPS was stopped
 * manually.
 */
package com.elrania.raldatro.sensors

class GpsGraceLease {
    var deadlineMs: Double? = null
        private set
    var manuallyStopped = false
        private set

    fun leave(nowMs: Double, graceMs: Double = GRACE_MS) {
        // Only the first call sets a deadline, so repeated calls never extend it. For example,
        // `leave(1000.0)` gives 301000.0.
        if (deadlineMs == null) deadlineMs = nowMs + graceMs
    }

    fun expired(nowMs: Double): Boolean = deadlineMs?.let { nowMs >= it } == true

    /**
     * Clamped at zero once the deadline has passed, and null when no deadline is set.
     */
    fun remainingMs(nowMs: Double): Double? = deadlineMs?.let { maxOf(0.0, it - nowMs) }

    fun clear() {
        deadlineMs = null
    }

    fun manualStop() {
        manuallyStopped = true
        clear()
    }

    fun enterRecord() {
        // Resets only the flag; any pending deadline stays.
        manuallyStopped = false
    }

    companion object {
        const val GRACE_MS = 300_000.0
    }
}

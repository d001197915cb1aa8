/*
 * Decides whether a session may continue. arm sets a one-hour limit, and leave adds a five-minute
 * background limit. enter checks both limits and clears the lease if either has passed.
 */
package com.elrania.raldatro.sensors

import kotlin.math.max
import kotlin.math.min

/** Session lease that expires after a maximum session time or a maximum time in the background. */
class TrackSessionLease {
    private var armedUntilMs: Double? = null
    private var backgroundUntilMs: Double? = null

    fun arm(nowMs: Double) {
        armedUntilMs = nowMs + MAX_SESSION_MS
        backgroundUntilMs = null
    }

    fun leave(nowMs: Double) {
        // Only the first leave after arm sets the deadline; later leaves keep the earlier one.
        if (armedUntilMs != null && backgroundUntilMs == null) {
            backgroundUntilMs = nowMs + MAX_BACKGROUND_MS
        }
    }

    fun enter(nowMs: Double): Boolean {
        if (!valid(nowMs)) {
            clear()
            return false
        }
        backgroundUntilMs = null
        return true
    }

    fun clear() {
        armedUntilMs = null
        backgroundUntilMs = null
    }

    fun valid(nowMs: Double): Boolean {
        val armed = armedUntilMs ?: return false
        if (nowMs >= armed) return false
        // With no background deadline, only the session limit applies.
        return backgroundUntilMs?.let { nowMs < it } ?: true
    }

    fun backgroundRemainingMs(nowMs: Double): Double? =
        backgroundUntilMs?.let { max(0.0, min(it, armedUntilMs ?: it) - nowMs) }

    companion object {
        const val MAX_BACKGROUND_MS = 5.0 * 60.0 * 1_000.0
        const val MAX_SESSION_MS = 60.0 * 60.0 * 1_000.0
        const val MAX_BACKGROUND_EVENTS = 16_384
    }
}

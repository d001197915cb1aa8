/*
 * Keeps a sliding five-second window of accepted measurement times and derives an update rate from
 * how many fall across its span. observe screens and appends timestamps; rateHz reads the window
 * and empties it once the feed has gone stale.
 */
package com.elrania.raldatro.sensors

import java.util.ArrayDeque

/** Estimates the GPS update rate from recent measurement timestamps. */
class GpsUpdateRate {
    private val measurements = ArrayDeque<Double>()
    private var latestMeasurementMs: Double? = null
    private var sessionStartedMs = 0.0

    fun reset(nowMs: Double) {
        sessionStartedMs = nowMs
        latestMeasurementMs = null
        measurements.clear()
    }

    fun observe(measuredMs: Double, nowMs: Double, validCoordinates: Boolean) {
        // More than 2000 ms since the latest accepted measurement means the feed paused, so older
        // times are dropped even if this one is rejected.
        latestMeasurementMs?.let { latest ->
            if (nowMs - latest > MAX_FIX_AGE_MS) measurements.clear()
        }
        if (
            !validCoordinates ||
            !measuredMs.isFinite() ||
            !nowMs.isFinite() ||
            measuredMs < sessionStartedMs ||
            measuredMs > nowMs ||
            nowMs - measuredMs > MAX_FIX_AGE_MS ||
            latestMeasurementMs?.let { measuredMs <= it } == true
        ) return

        latestMeasurementMs = measuredMs
        measurements.addLast(measuredMs)
        // Drops times over 5000 ms older than the newest and caps the window at 512.
        while (
            measurements.peekFirst()?.let { it < measuredMs - WINDOW_MS } == true ||
            measurements.size > MAX_MEASUREMENTS
        ) {
            measurements.removeFirst()
        }
    }

    fun rateHz(nowMs: Double): Double? {
        val latest = latestMeasurementMs ?: return null
        if (!nowMs.isFinite() || nowMs < latest) return null
        if (nowMs - latest > MAX_FIX_AGE_MS) {
            measurements.clear()
            return null
        }
        if (measurements.size < 2) return null
        val first = measurements.peekFirst() ?: return null
        val last = measurements.peekLast() ?: return null
        val span = last - first
        if (span < MIN_SPAN_MS) return null
        // n timestamps give n-1 intervals: six at 0, 200 ... 1000 ms give 5 * 1000 / 1000 = 5 Hz.
        return (measurements.size - 1) * 1000.0 / span
    }

    companion object {
        private const val WINDOW_MS = 5_000.0
        private const val MIN_SPAN_MS = 1_000.0
        private const val MAX_FIX_AGE_MS = 2_000.0
        private const val MAX_MEASUREMENTS = 512
    }
}

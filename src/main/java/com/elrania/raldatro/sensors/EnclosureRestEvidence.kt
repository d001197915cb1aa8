/*
 * Decides from GPS fixes whether the enclosure has stayed parked. observe runs each fix through
 * ordered checks and a distance test against an anchor; any rejection is stored in rejected and
 * resets the evidence window. Accepted fixes with a speed extend the window from first to last,
 * while fixes without a speed only refresh positionAt. ready, blocker, message and snapshot read
 * this shared state at a time the caller supplies, on the same clock as the fixes.
 */
package com.elrania.raldatro.sensors

import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot

internal class EnclosureRestEvidence(
    phoneHasGyroscope: Boolean? = null,
) {
    /**
     * Only an explicit false selects the looser 1.0 limit; null or true keeps 0.5.
     */
    private val policy: SpeedPolicy =
        if (phoneHasGyroscope == false) SpeedPolicy.NO_PHONE_GYROSCOPE else SpeedPolicy.STANDARD
    private var first: Double? = null
    private var last: Double? = null
    private var speedAt: Double? = null
    private var observedAt: Double? = null
    private var anchor: Triple<Double, Double, Double>? = null
    private var positionAt: Double? = null
    private var speed: Double? = null
    private var speedAccuracy: Double? = null
    private var accuracy: Double? = null
    /**
     * Starts rejected so nothing reads as ready before an accepted fix arrives.
     */
    private var rejected: String? = "gps_missing"
    private var fixes = 0
    private var confirmedAt: Double? = null
    private var resets = 0
    private var lastResetReason: String? = null
    private var lastResetAt: Double? = null

    /**
     * Keeps the last speed, accuracy and observation time; a non-finite receivedAt is recorded as
     * null.
     */
    private fun reset(reason: String, receivedAt: Double?) {
        first = null
        last = null
        fixes = 0
        anchor = null
        positionAt = null
        confirmedAt = null
        lastResetReason = reason
        lastResetAt = receivedAt?.takeIf { it.isFinite() }
        resets++
    }

    fun clear() {
        reset("cleared", observedAt)
        observedAt = null
        speedAt = null
        speed = null
        speedAccuracy = null
        accuracy = null
        rejected = "gps_missing"
    }

    fun observe(
        generatedAt: Double,
        receivedAt: Double,
        gpsSpeed: Double?,
        speedAccuracyMetersPerSecond: Double?,
        horizontalAccuracyMeters: Double?,
        latitude: Double? = null,
        longitude: Double? = null,
    ) {
        // Captured before being overwritten, so the ordering and gap checks compare against the
        // previous fix.
        val previousObservation = observedAt
        val previousSpeedObservation = speedAt
        // Set even for fixes that are rejected below, so a bad fix still moves the ordering
        // baseline and the staleness clock that blocker uses.
        observedAt = generatedAt.takeIf { it.isFinite() }
        accuracy = horizontalAccuracyMeters?.takeIf { it.isFinite() && it >= 0 }
        val hasCurrentPosition = latitude != null && longitude != null &&
            latitude.isFinite() && longitude.isFinite() &&
            latitude in -85.0..85.0 && longitude in -180.0..180.0
        val age = previousSpeedObservation?.let { generatedAt - it }
        val interval = age?.takeIf { it in 0.0..1500.0 }
        // The first matching rule wins: a fix with 20 m accuracy reports gps_position_accuracy
        // even if it is also moving.
        val invalidReason = when {
            !generatedAt.isFinite() ||
                !receivedAt.isFinite() ||
                generatedAt > receivedAt -> "gps_timing"
            receivedAt - generatedAt > 1500.0 -> "gps_stale"
            previousObservation != null && generatedAt <= previousObservation -> "gps_timing"
            accuracy?.let { it.isFinite() && it in 0.0..15.0 } != true -> "gps_position_accuracy"
            gpsSpeed != null && (!gpsSpeed.isFinite() || gpsSpeed < 0) -> "gps_speed_missing"
            gpsSpeed != null &&
                (speedAccuracyMetersPerSecond?.isFinite() != true ||
                    speedAccuracyMetersPerSecond < 0) -> "gps_speed_accuracy_missing"
            gpsSpeed != null &&
                speedAccuracyMetersPerSecond!! > policy.maximumSpeedPlusAccuracyMps -> "gps_speed_accuracy"
            gpsSpeed != null && gpsSpeed > 0.5 -> "gps_moving"
            // A speed of 0.3 with accuracy 0.3 gives 0.6, which fails STANDARD (0.5) but passes
            // NO_PHONE_GYROSCOPE (1.0).
            gpsSpeed != null && gpsSpeed + speedAccuracyMetersPerSecond!! > policy.maximumSpeedPlusAccuracyMps -> "gps_moving"
            // A fix without a speed needs a speed fix within 1500, a valid position, an anchor and
            // a recent position update.
            gpsSpeed == null && interval == null -> "gps_speed_missing"
            gpsSpeed == null && receivedAt - previousSpeedObservation!! > 1500.0 -> "gps_speed_missing"
            gpsSpeed == null && !hasCurrentPosition -> "gps_position_missing"
            gpsSpeed == null && anchor == null -> "gps_position_missing"
            gpsSpeed == null && positionAt == null -> "gps_position_missing"
            gpsSpeed == null && generatedAt - positionAt!! > 1500.0 -> "gps_position_missing"
            else -> null
        }
        // Passing the accuracy rule guarantees that horizontalAccuracyMeters is non-null for the
        // !! below.
        val movementReason = invalidReason ?: if (hasCurrentPosition && anchor != null) {
            val locationAnchor = anchor!!
            // Local flat-earth distance from the anchor, in meters
            val north = (latitude!! - locationAnchor.first) * PI / 180.0 * 6_371_000.0
            val east = (longitude!! - locationAnchor.second) * PI / 180.0 * 6_371_000.0 *
                cos(locationAnchor.first * PI / 180.0)
            when {
                // The tolerance is anchor accuracy plus current accuracy plus 1 m: with 5 m and 4
                // m, anything beyond 10 m counts as departure.
                hypot(east, north) > locationAnchor.third + horizontalAccuracyMeters!! + 1.0 -> "gps_departure"
                else -> null
            }
        } else {
            null
        }
        // Stored even when the fix is rejected, so message can quote the failing speed accuracy.
        gpsSpeed?.let {
            speed = it.takeIf { value -> value.isFinite() && value >= 0 }
            speedAccuracy = speedAccuracyMetersPerSecond?.takeIf { value -> value.isFinite() && value >= 0 }
        }
        rejected = movementReason
        // With speedAt cleared, the next fix without a speed fails as gps_speed_missing.
        if (movementReason != null) {
            reset(movementReason, generatedAt)
            speedAt = null
            return
        }
        // Adds no fix and does not extend the window.
        if (gpsSpeed == null) {
            positionAt = generatedAt
            return
        }
        // A gap over 1500 restarts the window, with this fix as its first.
        if (previousSpeedObservation != null && generatedAt - previousSpeedObservation > 1500.0) {
            reset("gps_gap", generatedAt)
        }
        speedAt = generatedAt
        if (first == null) first = generatedAt
        last = generatedAt
        fixes++
        if (hasCurrentPosition) {
            // Set once per window, by its first speed fix that has a position.
            if (anchor == null) anchor = Triple(latitude!!, longitude!!, horizontalAccuracyMeters!!)
            positionAt = generatedAt
        }
        if (ready(receivedAt) && confirmedAt == null) confirmedAt = receivedAt
    }

    /**
     * Example: speed fixes at 0, 900 and 1800 make three fixes spanning 1800, which is ready for
     * elapsed from 1800 through 3300 if nothing later was observed.
     */
    fun ready(elapsed: Double): Boolean {
        if (rejected != null || fixes < 3) return false
        val start = first
        val end = last
        return start != null && end != null && elapsed.isFinite() &&
            elapsed >= (observedAt ?: end) &&
            elapsed - end <= 1500.0 &&
            end - start >= 1800.0
    }

    /**
     * Order of checks: no observation, bad or stale elapsed time, stale speed, stored rejection,
     * then gps_settling until ready.
     */
    fun blocker(elapsed: Double): String? {
        val observation = observedAt ?: return rejected ?: "gps_missing"
        if (!elapsed.isFinite() || elapsed < observation) return "gps_timing"
        if (elapsed - observation > 1500.0) return "gps_stale"
        // Fixes with only a position keep observedAt fresh, so this catches a last speed fix that
        // is over 1500 old.
        if (rejected == null && (speedAt == null || elapsed - speedAt!! > 1500.0)) return "gps_stale"
        return rejected ?: if (ready(elapsed)) null else "gps_settling"
    }

    /**
     * Locale.US keeps a period as the decimal point; null prints as unavailable.
     */
    private fun formatValue(value: Double?) = value?.let { String.format(Locale.US, "%.2f", it) } ?: "unavailable"

    /**
     * Codes without their own text, such as gps_settling, get the generic message.
     */
    fun message(elapsed: Double): String? = when (blocker(elapsed)) {
        null -> null
        "gps_missing", "gps_stale" -> "Waiting for fresh GPS to confirm the enclosure is parked"
        "gps_moving", "gps_departure" -> "Stay parked: GPS detects movement or departure"
        "gps_speed_missing" -> "Waiting for fresh GPS speed to confirm a stop"
        "gps_speed_accuracy_missing" -> "Waiting for GPS speed accuracy to confirm a stop"
        "gps_speed_accuracy" -> "Waiting for GPS speed accuracy (${formatValue(speedAccuracy)} > ${formatValue(policy.maximumSpeedPlusAccuracyMps)} m/s)"
        "gps_position_accuracy" -> "Waiting for GPS position accuracy (${formatValue(accuracy)} m; limit 15 m)"
        "gps_position_missing" -> "Waiting for GPS position to check for departure"
        "gps_timing" -> "Waiting for correctly timed GPS readings"
        else -> "Confirming parked GPS readings"
    }

    fun snapshot(elapsed: Double): Map<String, Any?> {
        val policyName = policy.id
        val isReady = ready(elapsed)
        val blocked = blocker(elapsed)
        val text = message(elapsed)
        val duration = first?.let { start -> last?.let { it - start } }
        val gpsAge = speedAt?.let { elapsed - it }?.takeIf { it.isFinite() && it >= 0.0 }
        return mapOf(
            "policy" to policyName,
            "ready" to isReady,
            "blocker" to blocked,
            "message" to text,
            "speedMps" to speed,
            "speedAccuracyMps" to speedAccuracy,
            "accuracyMeters" to accuracy,
            "fixCount" to fixes,
            "spanMs" to duration,
            "speedAgeMs" to gpsAge,
            "windowStartedAtMs" to first,
            "confirmedAtMs" to confirmedAt,
            "resetCount" to resets,
            "lastResetReason" to lastResetReason,
            "lastResetAtMs" to lastResetAt,
        )
    }

    /**
     * One limit serves both the speed accuracy check alone and the speed plus accuracy check.
     */
    private enum class SpeedPolicy(
        val id: String,
        val maximumSpeedPlusAccuracyMps: Double,
    ) {
        STANDARD("phone-parked-v2", 0.5),
        NO_PHONE_GYROSCOPE("phone-parked-no-gyro-v1", 1.0),
    }
}

/*
 * Decides GPS readiness from an unbroken streak of qualifying fixes. observe screens each
 * measurement for order, keeps it in a bounded history and hands it to qualify, which extends,
 * restarts or clears the streak under the current policy. refresh clears the streak once the
 * latest measurement is too old, so readers call it first, and a threshold change in updatePolicy
 * replays the history under the new limits.
 */
package com.elrania.raldatro.sensors

/**
 * Tracks GPS measurements received since the session start.
 *
 * An older or repeated measurement can never count as another fix.
 */
class GpsReadiness(initialPolicy: GpsPolicy) {
    /**
     * receivedMs is the clock when observe accepted the fix; accuracy is null when missing,
     * negative or non-finite.
     */
    private data class Fix(
        val measuredMs: Double,
        val receivedMs: Double,
        val accuracy: Double?,
        val valid: Boolean,
    )

    var policy = initialPolicy
        private set
    /**
     * Accepted fixes in increasing measurement order, kept so updatePolicy can re-qualify them.
     */
    private val recent = ArrayList<Fix>()
    private var sessionStartedMs = 0.0
    private var latestMeasurementMs: Double? = null

    var qualifyingFixCount = 0
        private set
    private var firstQualifyingMs: Double? = null
    private var lastQualifyingMs: Double? = null
    var accuracyMeters: Double? = null
        private set

    fun reset(nowMs: Double) {
        recent.clear()
        sessionStartedMs = nowMs
        latestMeasurementMs = null
        clearQualification()
        accuracyMeters = null
    }

    fun updatePolicy(value: GpsPolicy, nowMs: Double) {
        // Copying the new revision, source and fingerprint into the old policy leaves only
        // thresholds to compare, so metadata changes alone keep the streak.
        val thresholdChanged = policy.copy(
            revision = value.revision,
            source = value.source,
            configurationFingerprint = value.configurationFingerprint,
        ) != value
        policy = value
        if (!thresholdChanged) {
            refresh(nowMs)
            return
        }

        trimHistory(nowMs)
        clearQualification()
        // Order matters: each fix extends or breaks the streak built by the ones before it.
        recent.forEach(::qualify)
        refresh(nowMs)
    }

    private fun trimHistory(nowMs: Double) {
        // With limits 3000, 2000 and 2000 ms the sum is 7000, so the window stays at 10000 ms.
        val historyMs = maxOf(
            HISTORY_MS,
            policy.requiredDurationMs + policy.maxFixAgeMs + policy.maxFixGapMs,
        )
        while (recent.isNotEmpty() && (
                recent.size > MAX_RECENT_FIXES ||
                    nowMs - recent.first().receivedMs > historyMs
                )
        ) {
            recent.removeAt(0)
        }
    }

    private fun clearQualification() {
        qualifyingFixCount = 0
        firstQualifyingMs = null
        lastQualifyingMs = null
    }

    fun observe(
        measuredMs: Double,
        nowMs: Double,
        accuracy: Double?,
        validCoordinates: Boolean,
    ): Boolean {
        refresh(nowMs)
        // A non-finite or future timestamp discards history and streak and is not kept as latest.
        if (!measuredMs.isFinite() || measuredMs > nowMs) {
            recent.clear()
            clearQualification()
            return false
        }
        // Older or duplicate measurements leave history and streak unchanged.
        if (
            measuredMs < sessionStartedMs ||
            latestMeasurementMs?.let { measuredMs <= it } == true
        ) {
            return false
        }

        latestMeasurementMs = measuredMs
        accuracyMeters = accuracy?.takeIf { it.isFinite() && it >= 0.0 }
        Fix(measuredMs, nowMs, accuracyMeters, validCoordinates).also { fix ->
            recent.add(fix)
            trimHistory(nowMs)
            qualify(fix)
        }
        return true
    }

    private fun qualify(fix: Fix) {
        // Besides valid coordinates and a known accuracy within the limit, the delay from
        // measurement to receipt must not exceed maxFixAgeMs; any failure ends the streak.
        val accepted =
            fix.valid &&
                fix.accuracy != null &&
                fix.accuracy <= policy.maxAccuracyMeters &&
                fix.receivedMs - fix.measuredMs <= policy.maxFixAgeMs

        if (!accepted) {
            clearQualification()
            return
        }

        // Too long a gap from the previous qualifying fix, by measurement or by receipt time,
        // restarts the streak with this fix as its first.
        lastQualifyingMs?.let { previous ->
            if (
                fix.measuredMs - previous > policy.maxFixGapMs ||
                fix.receivedMs - previous > policy.maxFixAgeMs
            ) {
                clearQualification()
            }
        }

        if (firstQualifyingMs == null) firstQualifyingMs = fix.measuredMs
        lastQualifyingMs = fix.measuredMs
        qualifyingFixCount += 1
    }

    fun refresh(nowMs: Double) {
        // A stale latest measurement breaks the qualifying streak.
        if (latestMeasurementMs?.let { nowMs - it > policy.maxFixAgeMs } == true) {
            clearQualification()
        }
    }

    fun ageMs(nowMs: Double): Double? =
        latestMeasurementMs?.let { maxOf(0.0, nowMs - it) }

    fun durationMs(): Double {
        val first = firstQualifyingMs
        val last = lastQualifyingMs
        return if (first != null && last != null) last - first else 0.0
    }

    fun isReady(nowMs: Double): Boolean {
        refresh(nowMs)
        // With 3 fixes and 3000 ms required, fixes at 0, 1000 and 2000 ms span only 2000 ms, so a
        // fourth at 3000 ms is needed.
        return qualifyingFixCount >= policy.requiredFixCount &&
            durationMs() >= policy.requiredDurationMs
    }

    /**
     * Order matters: no measurement yet reads preparing, a broken streak weak, and a streak short
     * of the limits preparing.
     */
    fun state(nowMs: Double): String = when {
        isReady(nowMs) -> "ready"
        latestMeasurementMs == null -> "preparing"
        qualifyingFixCount <= 0 -> "weak"
        else -> "preparing"
    }

    fun preparation(nowMs: Double): Map<String, Any?> {
        // Throws IllegalStateException unless ready.
        check(isReady(nowMs)) { "GPS is not ready." }
        return mapOf(
            "policyRevision" to policy.revision,
            "policySource" to policy.source,
            "maxAccuracyMeters" to policy.maxAccuracyMeters,
            "requiredFixCount" to policy.requiredFixCount,
            "requiredDurationMs" to policy.requiredDurationMs,
            "maxFixAgeMs" to policy.maxFixAgeMs,
            "maxFixGapMs" to policy.maxFixGapMs,
            "configurationFingerprint" to policy.configurationFingerprint,
            "startAccuracyMeters" to accuracyMeters,
            "fixAgeMs" to ageMs(nowMs),
            "qualifyingFixCount" to qualifyingFixCount,
            "qualifyingDurationMs" to durationMs(),
        )
    }

    companion object {
        const val REQUIRED_FIX_COUNT = 3
        const val REQUIRED_DURATION_MS = 3000.0
        const val MAX_FIX_AGE_MS = 2000.0
        const val MAX_FIX_GAP_MS = 2000.0
        private const val HISTORY_MS = 10000.0
        private const val MAX_RECENT_FIXES = 128
    }
}

/*
 * Keeps a synchronized record of one GNSS full-tracking request and exports it through snapshot.
 * request starts a fresh attempt and clears every other field, then registered, unavailable and
 * stop move the status on. observe stores only the latest full-tracking report.
 */
package com.elrania.raldatro.sensors

class CalibrationGnssTrackingState {
    private var status = "inactive"
    private var requestedAt: Double? = null
    private var registeredAt: Double? = null
    private var stoppedAt: Double? = null
    private var reason: String? = null
    private var observed: Boolean? = null
    private var observedAt: Double? = null

    @Synchronized
    fun request(time: Double) {
        status = "requesting"
        requestedAt = time
        registeredAt = null
        stoppedAt = null
        reason = null
        observed = null
        observedAt = null
    }

    @Synchronized
    fun registered(time: Double) {
        status = "registered"
        registeredAt = time
    }

    @Synchronized
    fun unavailable(time: Double, why: String, unsupported: Boolean = false) {
        status = if (unsupported) "unsupported" else "failed"
        stoppedAt = time
        reason = why
    }

    @Synchronized
    fun observe(time: Double, fullTracking: Boolean?) {
        // Reports that arrive before registration, or after a stop or failure, are dropped.
        if (status != "registered") return
        observed = fullTracking
        observedAt = time
    }

    @Synchronized
    fun stop(time: Double, why: String) {
        // Only an attempt that is still active can be stopped, so a failed or unsupported status
        // keeps its reason.
        if (status != "registered" && status != "requesting") return
        status = "stopped"
        stoppedAt = time
        reason = why
    }

    @Synchronized
    fun snapshot(): Map<String, Any?> = mapOf(
        "version" to "calibration-gnss-request-v1",
        "status" to status,
        "requestedAtMs" to requestedAt,
        "registeredAtMs" to registeredAt,
        "stoppedAtMs" to stoppedAt,
        "stopReason" to reason,
        "observedFullTracking" to observed,
        "observedAtMs" to observedAt,
    )
}

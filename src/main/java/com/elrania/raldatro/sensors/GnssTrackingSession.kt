/*
 * Ties one GNSS tracking registration to a mount session for as long as GPS is active, and records
 * each start, stop, callback and failure into a shared evidence state. On each `update` call, any
 * change of owner releases the old registration, records a stop reason, then registers a new
 * callback if there is a new owner. A generation counter and the owner check make late callbacks
 * from a replaced registration harmless.
 */
package com.elrania.raldatro.sensors

class GnssTrackingSession(
    private val register: ((Boolean?) -> Unit) -> () -> Unit,
    private val now: () -> Double
) {
    private val evidence = CalibrationGnssTrackingState()
    private var generation = 0L
    private var owner: String? = null
    private var release: (() -> Unit)? = null

    fun update(mountSessionId: String?, gpsActive: Boolean) {
        // There is only an owner when a mount session exists and GPS is on.
        val next = if (mountSessionId != null && gpsActive) mountSessionId else null
        if (owner == next) return
        // Bumping the generation first makes any callback still in flight from the old
        // registration fail its check.
        generation += 1
        val previousRelease = release
        release = null
        owner = next
        // The state is reset before the old release runs, and its failures are swallowed, so a
        // faulty release cannot block the switch.
        previousRelease?.let { runCatching { it() } }
        // The mount check comes first, so a null mount reports "mount_ended" even when GPS is also
        // off.
        evidence.stop(now(), when {
            mountSessionId == null -> "mount_ended"
            !gpsActive -> "gps_stopped"
            else -> "session_changed"
        })
        if (next == null) return
        val requestedGeneration = generation
        evidence.request(now())
        try {
            release = register { fullTracking ->
                // Ignore callbacks from a registration that has since been replaced.
                if (generation == requestedGeneration && owner == next) {
                    evidence.observe(now(), fullTracking)
                }
            }
            evidence.registered(now())
        } catch (error: GnssTrackingUnavailable) {
            evidence.unavailable(now(), error.reason, error.unsupported)
        } catch (e: SecurityException) {
            evidence.unavailable(now(), "permission_denied", false)
        } catch (e: RuntimeException) {
            evidence.unavailable(now(), "registration_failed", false)
        }
    }

    fun snapshot(): Map<String, Any?> = evidence.snapshot()
}

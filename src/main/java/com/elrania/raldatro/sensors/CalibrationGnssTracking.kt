/*
 * Registers for raw GNSS measurement callbacks that ask for full tracking, and reports for each
 * event whether the platform says full tracking is on. The register function is handed to a
 * GnssTrackingSession together with a wall-clock millisecond source, while update and snapshot
 * simply forward to that session. register either throws GnssTrackingUnavailable with a reason
 * code or returns a closure that removes the callback.
 */
package com.elrania.raldatro.sensors

import android.content.Context
import android.location.GnssMeasurementRequest
import android.location.GnssMeasurementsEvent
import android.location.LocationManager
import android.os.Build

class CalibrationGnssTracking(private val context: Context) {
    private val session = GnssTrackingSession(
        register = ::register,
        now = { System.currentTimeMillis().toDouble() },
    )

    fun update(mountSessionId: String?, gpsActive: Boolean) =
        session.update(mountSessionId, gpsActive)

    fun snapshot(): Map<String, Any?> = session.snapshot()

    private fun register(observe: (Boolean?) -> Unit): () -> Unit {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The flag true is passed only here and for missing measurement support, not for the
            // other reasons.
            throw GnssTrackingUnavailable("android_api", true)
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: throw GnssTrackingUnavailable("location_manager")
        if (!manager.gnssCapabilities.hasMeasurements()) {
            throw GnssTrackingUnavailable("measurements_unsupported", true)
        }
        val callback = object : GnssMeasurementsEvent.Callback() {
            override fun onGnssMeasurementsReceived(event: GnssMeasurementsEvent) {
                val fullTracking = try {
                    // isFullTracking is read only from API 34 and only when the event says it
                    // carries the value; otherwise null means unknown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && event.hasIsFullTracking()) {
                        event.isFullTracking
                    } else {
                        null
                    }
                } catch (e: RuntimeException) {
                    null
                }
                observe(fullTracking)
            }
        }
        try {
            val request = GnssMeasurementRequest.Builder().setFullTracking(true).build()
            if (!manager.registerGnssMeasurementsCallback(
                    request,
                    context.mainExecutor,
                    callback,
                )
            ) {
                throw GnssTrackingUnavailable("registration_rejected")
            }
            // Calling the returned closure unregisters exactly this callback.
            return { manager.unregisterGnssMeasurementsCallback(callback) }
        } catch (error: RuntimeException) {
            // On a runtime exception, the callback is removed, ignoring any error from that,
            // before the exception is rethrown.
            runCatching { manager.unregisterGnssMeasurementsCallback(callback) }
            throw error
        }
    }
}

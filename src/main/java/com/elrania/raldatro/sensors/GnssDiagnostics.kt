/*
 * Collects GNSS raw measurement epochs and satellite status snapshots from the Android
 * LocationManager and passes checked, map-shaped copies into a GnssDiagnosticBuffer, which drain
 * and resetCapture then expose. start registers two callbacks on the main executor, and each
 * captures the generation that is current at registration, so anything delivered after a later
 * stop or start, or after the caller's isCurrent check turns false, is dropped. The companion
 * helpers turn platform objects into maps: they reject entries with negative identifiers or
 * non-finite required values, and they turn missing or invalid optional values into null. start
 * calls stop itself, so calling start repeatedly replaces the previous registration.
 */
package com.elrania.raldatro.sensors

import android.content.Context
import android.location.GnssClock
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import androidx.core.location.LocationManagerCompat

class GnssDiagnostics(private val context: Context) {
    private val buffer = GnssDiagnosticBuffer()
    private var manager: LocationManager? = null
    private var measurementsCallback: GnssMeasurementsEvent.Callback? = null
    private var satellitesCallback: GnssStatus.Callback? = null
    /**
     * Incremented by every stop. Each callback compares this against the value it captured at
     * start, so callbacks still queued on the main thread become no-ops.
     */
    private var generation = 0L

    fun start(isCurrent: () -> Boolean) {
        // Unregisters any earlier callbacks and bumps generation before the new value is captured
        // below.
        stop()
        buffer.reset()
        val callbackGeneration = generation
        // Evaluated on every callback rather than once, so both a later stop and the caller's
        // isCurrent turning false silence this registration.
        fun stale() = generation != callbackGeneration || !isCurrent()
        // If the service lookup throws or returns something other than a LocationManager, both
        // statuses are set and start returns with manager still null, so stop has nothing to
        // unregister.
        val service = try {
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        } catch (error: RuntimeException) {
            buffer.measurementsStatus(GnssDiagnosticBuffer.failureStatus(error))
            buffer.satellitesStatus(GnssDiagnosticBuffer.failureStatus(error))
            return
        } ?: run {
            buffer.measurementsStatus("unsupported")
            buffer.satellitesStatus("unsupported")
            return
        }
        // Stored before the provider check so stop unregisters through the same instance the
        // callbacks were registered on.
        manager = service
        try {
            // Without a GPS provider, neither callback is created and both statuses read
            // unsupported.
            if (!service.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                buffer.measurementsStatus("unsupported")
                buffer.satellitesStatus("unsupported")
                return
            }
        } catch (error: RuntimeException) {
            buffer.measurementsStatus(GnssDiagnosticBuffer.failureStatus(error))
            buffer.satellitesStatus(GnssDiagnosticBuffer.failureStatus(error))
            return
        }

        val measurement = object : GnssMeasurementsEvent.Callback() {
            override fun onGnssMeasurementsReceived(eventArgs: GnssMeasurementsEvent) {
                if (stale()) return
                // Taken before any field is read, so it records arrival time rather than time
                // spent parsing.
                val received = SystemClock.elapsedRealtimeNanos()
                try {
                    val clockValue = eventArgs.clock
                    val clock = clock(clockValue)
                    // A clock with a negative timeNanos or discontinuity count invalidates the
                    // whole epoch; the epoch is counted as lost together with its raw measurement
                    // count.
                    if (clock == null) {
                        buffer.lostEpoch(eventArgs.measurements.size)
                        return
                    }
                    // Only the first MAX_MEASUREMENTS entries are converted, and rejected ones
                    // vanish through mapNotNull, while totalMeasurements keeps the raw size so the
                    // buffer can see how many were capped or rejected.
                    buffer.epoch(
                        receivedNanos = received,
                        measuredNanos = if (clockValue.hasElapsedRealtimeNanos()) {
                            clockValue.elapsedRealtimeNanos
                        } else {
                            null
                        },
                        clock = clock,
                        measurements = eventArgs.measurements.take(GnssDiagnosticBuffer.MAX_MEASUREMENTS)
                            .mapNotNull(::measurement),
                        totalMeasurements = eventArgs.measurements.size,
                        elapsedRealtimeUncertaintyNanos = if (clockValue.hasElapsedRealtimeUncertaintyNanos()) {
                            finite(clockValue.elapsedRealtimeUncertaintyNanos)
                        } else {
                            null
                        },
                        tracking = tracking(eventArgs),
                    )
                } catch (error: RuntimeException) {
                    // A failing read anywhere in the epoch discards it as a whole and records the
                    // failure as the measurements status.
                    buffer.lostEpoch()
                    buffer.measurementsStatus(GnssDiagnosticBuffer.failureStatus(error))
                }
            }

            override fun onStatusChanged(status: Int) {
                // On API 31 and later this platform status is ignored; availability there comes
                // from the capability check and the registration result below.
                if (stale() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
                buffer.measurementsStatus(when (status) {
                    GnssMeasurementsEvent.Callback.STATUS_READY -> "available"
                    GnssMeasurementsEvent.Callback.STATUS_NOT_SUPPORTED -> "unsupported"
                    else -> "unavailable"
                })
            }
        }
        try {
            // The platform can state outright that measurements are unsupported only from API 31
            // on. In that case the status is set here, but registration is still attempted.
            val capabilityKnownUnsupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !service.gnssCapabilities.hasMeasurements()
            if (capabilityKnownUnsupported) buffer.measurementsStatus("unsupported")
            // Assigned before registering, and never cleared on a false result, so stop still
            // tries to unregister it if the call throws or returns false.
            measurementsCallback = measurement
            val registered = LocationManagerCompat.registerGnssMeasurementsCallback(
                service,
                context.mainExecutor,
                measurement,
            )
            if (registered) {
                measurementsCallback = measurement
                // From API 31 no platform status follows, so a capable receiver is available
                // once registered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !capabilityKnownUnsupported) {
                    buffer.measurementsStatus("available")
                }
            } else if (!capabilityKnownUnsupported) {
                buffer.measurementsStatus("unavailable")
            }
        } catch (error: RuntimeException) {
            buffer.measurementsStatus(GnssDiagnosticBuffer.failureStatus(error))
        }

        val satellites = object : GnssStatus.Callback() {
            override fun onStarted() {
                // onStarted and onStopped only change the satellite status; snapshots arrive
                // separately through onSatelliteStatusChanged.
                if (!stale()) buffer.satellitesStatus("available")
            }

            override fun onStopped() {
                if (!stale()) buffer.satellitesStatus("unavailable")
            }

            override fun onSatelliteStatusChanged(status: GnssStatus) {
                if (stale()) return
                val received = SystemClock.elapsedRealtimeNanos()
                try {
                    val rows = ArrayList<Map<String, Any?>>()
                    // Reads at most MAX_SATELLITES indices, while the full satelliteCount is
                    // passed on as the total.
                    for (index in 0 until minOf(status.satelliteCount, GnssDiagnosticBuffer.MAX_SATELLITES)) {
                        satelliteRow(status, index)?.let(rows::add)
                    }
                    buffer.satellites(received, rows, status.satelliteCount)
                } catch (error: RuntimeException) {
                    // A failing read drops the entire snapshot instead of keeping the rows that
                    // were already built.
                    buffer.lostSatelliteSnapshot()
                    buffer.satellitesStatus(GnssDiagnosticBuffer.failureStatus(error))
                }
            }
        }
        try {
            // Set before registering for the same reason as the measurements callback.
            satellitesCallback = satellites
            val registered = service.registerGnssStatusCallback(context.mainExecutor, satellites)
            if (registered) {
                satellitesCallback = satellites
            } else {
                buffer.satellitesStatus("unavailable")
            }
        } catch (error: RuntimeException) {
            buffer.satellitesStatus(GnssDiagnosticBuffer.failureStatus(error))
        }
    }

    fun stop() {
        // Incremented first, so any callback still running or queued sees itself as stale even
        // while unregistration is in progress.
        generation += 1
        manager?.let { current ->
            measurementsCallback?.let {
                // runCatching swallows unregister failures so the fields are still cleared and the
                // buffer is still reset.
                runCatching { LocationManagerCompat.unregisterGnssMeasurementsCallback(current, it) }
            }
            satellitesCallback?.let { runCatching { current.unregisterGnssStatusCallback(it) } }
        }
        measurementsCallback = null
        satellitesCallback = null
        manager = null
        buffer.reset()
    }

    fun drain(timestamp: (Long) -> Double, minimumNanos: Long): Map<String, Any?>? =
        buffer.drain(timestamp, minimumNanos)

    fun resetCapture(minimumNanos: Long) = buffer.resetCapture(minimumNanos)

    companion object {
        // Returns null for NaN and both infinities; every other value passes through unchanged.
        private fun finite(value: Double): Double? = value.takeIf(Double::isFinite)

        // Reads an optional value; a failing read or a non-finite result yields null.
        private fun optionalNumber(read: () -> Double?): Double? = try {
            read()?.let { finite(it) }
        } catch (error: RuntimeException) {
            null
        }

        // Rejects non-finite and negative values, for example -0.5 gives null, while 0.0 is kept.
        private fun nonnegative(value: Double): Double? = finite(value)?.takeIf { it >= 0.0 }

        // Strips ISO control characters before truncating; "GPS\nL1" with a limit of 4 becomes
        // "GPSL".
        private fun text(value: String?, limit: Int): String? =
            value?.filterNot(Char::isISOControl)?.take(limit)

        private fun clock(value: GnssClock): Map<String, Any?>? {
            // Only a negative timeNanos or discontinuity count rejects the clock; each optional
            // field is null when the clock does not report it or when its value fails the finite
            // or nonnegative check.
            if (value.timeNanos < 0L || value.hardwareClockDiscontinuityCount < 0) return null
            return mapOf(
                "timeNanos" to value.timeNanos.toString(),
                "hardwareClockDiscontinuityCount" to value.hardwareClockDiscontinuityCount,
                "fullBiasNanos" to if (value.hasFullBiasNanos()) value.fullBiasNanos.toString() else null,
                "biasNanos" to if (value.hasBiasNanos()) finite(value.biasNanos) else null,
                "biasUncertaintyNanos" to if (value.hasBiasUncertaintyNanos()) nonnegative(value.biasUncertaintyNanos) else null,
                "driftNanosPerSecond" to if (value.hasDriftNanosPerSecond()) finite(value.driftNanosPerSecond) else null,
                "driftUncertaintyNanosPerSecond" to if (value.hasDriftUncertaintyNanosPerSecond()) nonnegative(value.driftUncertaintyNanosPerSecond) else null,
                "timeUncertaintyNanos" to if (value.hasTimeUncertaintyNanos()) nonnegative(value.timeUncertaintyNanos) else null,
            )
        }

        private fun satelliteRow(status: GnssStatus, index: Int): Map<String, Any?>? {
            // A satellite is skipped for a negative svid or constellation, or for a non-finite
            // C/N0, elevation or azimuth; carrier frequency and the quality fields are optional.
            if (status.getSvid(index) < 0 || status.getConstellationType(index) < 0) return null
            val cn0 = finite(status.getCn0DbHz(index).toDouble()) ?: return null
            val elevation = finite(status.getElevationDegrees(index).toDouble()) ?: return null
            val azimuth = finite(status.getAzimuthDegrees(index).toDouble()) ?: return null
            return mapOf(
                "svid" to status.getSvid(index),
                "constellationType" to status.getConstellationType(index),
                "usedInFix" to status.usedInFix(index),
                "cn0DbHz" to cn0,
                "elevationDeg" to elevation,
                "azimuthDeg" to azimuth,
                "carrierFrequencyHz" to if (status.hasCarrierFrequencyHz(index)) {
                    nonnegative(status.getCarrierFrequencyHz(index).toDouble())
                } else {
                    null
                },
                "quality" to mapOf(
                    "basebandCn0DbHz" to optionalNumber {
                        if (status.hasBasebandCn0DbHz(index)) status.getBasebandCn0DbHz(index).toDouble() else null
                    },
                    "hasEphemeris" to status.hasEphemerisData(index),
                    "hasAlmanac" to status.hasAlmanacData(index),
                ),
            )
        }

        private fun measurement(value: GnssMeasurement): Map<String, Any?>? {
            // Negative identifiers, state bitfields or received-time values reject the measurement
            // before any double is read.
            if (value.svid < 0 || value.constellationType < 0 || value.state < 0 ||
                value.accumulatedDeltaRangeState < 0 || value.receivedSvTimeNanos < 0L ||
                value.receivedSvTimeUncertaintyNanos < 0L
            ) {
                return null
            }
            // Each required double must be finite, and the uncertainties must also be nonnegative;
            // the first failure rejects the measurement.
            val timeOffset = finite(value.timeOffsetNanos) ?: return null
            val cn0 = finite(value.cn0DbHz) ?: return null
            val rate = finite(value.pseudorangeRateMetersPerSecond) ?: return null
            val rateUncertainty = nonnegative(value.pseudorangeRateUncertaintyMetersPerSecond) ?: return null
            val adr = finite(value.accumulatedDeltaRangeMeters) ?: return null
            val adrUncertainty = nonnegative(value.accumulatedDeltaRangeUncertaintyMeters) ?: return null
            return mapOf(
                "svid" to value.svid,
                "constellationType" to value.constellationType,
                "state" to value.state,
                "receivedSvTimeNanos" to value.receivedSvTimeNanos.toString(),
                "receivedSvTimeUncertaintyNanos" to value.receivedSvTimeUncertaintyNanos.toString(),
                "timeOffsetNanos" to timeOffset,
                "cn0DbHz" to cn0,
                "pseudorangeRateMps" to rate,
                "pseudorangeRateUncertaintyMps" to rateUncertainty,
                "accumulatedDeltaRangeState" to value.accumulatedDeltaRangeState,
                "accumulatedDeltaRangeMeters" to adr,
                "accumulatedDeltaRangeUncertaintyMeters" to adrUncertainty,
                "carrierFrequencyHz" to if (value.hasCarrierFrequencyHz()) {
                    nonnegative(value.carrierFrequencyHz.toDouble())
                } else {
                    null
                },
                "codeType" to if (value.hasCodeType()) text(value.codeType, 32) else null,
                "quality" to mapOf(
                    "basebandCn0DbHz" to optionalNumber {
                        if (value.hasBasebandCn0DbHz()) value.basebandCn0DbHz else null
                    },
                    "automaticGainControlLevelDb" to optionalNumber {
                        if (value.hasAutomaticGainControlLevelDb()) value.automaticGainControlLevelDb else null
                    },
                    "snrDb" to optionalNumber {
                        if (value.hasSnrInDb()) value.snrInDb else null
                    },
                    "multipathIndicator" to try {
                        value.multipathIndicator.takeIf { it in 0..2 } ?: 0
                    } catch (error: RuntimeException) {
                        0
                    },
                    "fullInterSignalBiasNanos" to optionalNumber { if (value.hasFullInterSignalBiasNanos()) value.fullInterSignalBiasNanos else null },
                    "fullInterSignalBiasUncertaintyNanos" to optionalNumber { if (value.hasFullInterSignalBiasUncertaintyNanos()) value.fullInterSignalBiasUncertaintyNanos.takeIf { it >= 0.0 } else null },
                    "satelliteInterSignalBiasNanos" to optionalNumber { if (value.hasSatelliteInterSignalBiasNanos()) value.satelliteInterSignalBiasNanos else null },
                    "satelliteInterSignalBiasUncertaintyNanos" to optionalNumber { if (value.hasSatelliteInterSignalBiasUncertaintyNanos()) value.satelliteInterSignalBiasUncertaintyNanos.takeIf { it >= 0.0 } else null },
                ),
            )
        }

        // The only public converter; it keeps altitude only within -1000 to 100000 meters, so
        // 120000 gives null.
        fun location(value: Location): Map<String, Any?> = mapOf(
            "provider" to text(value.provider, 64),
            "speedAccuracyMps" to if (value.hasSpeedAccuracy()) nonnegative(value.speedAccuracyMetersPerSecond.toDouble()) else null,
            "elapsedRealtimeUncertaintyNanos" to if (value.hasElapsedRealtimeUncertaintyNanos()) nonnegative(value.elapsedRealtimeUncertaintyNanos) else null,
            "altitudeMeters" to if (value.hasAltitude()) {
                finite(value.altitude)?.takeIf { it in -1_000.0..100_000.0 }
            } else {
                null
            },
            "verticalAccuracyMeters" to if (value.hasVerticalAccuracy()) nonnegative(value.verticalAccuracyMeters.toDouble()) else null,
            "isMock" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                value.isMock
            } else {
                @Suppress("DEPRECATION") value.isFromMockProvider
            },
        )

        private fun tracking(event: GnssMeasurementsEvent): GnssTrackingEvidence {
            // Full-tracking evidence is read only on API 34 and later when the event reports it,
            // and is null otherwise or when the read fails.
            val full = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && event.hasIsFullTracking()) {
                    event.isFullTracking
                } else {
                    null
                }
            } catch (error: RuntimeException) {
                null
            }
            // Automatic gain control entries are not read below API 33, which is reported as
            // unsupported with no rows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return GnssTrackingEvidence(full, "unsupported", emptyList())
            }
            return try {
                val controls = event.gnssAutomaticGainControls
                // Only the first 32 controls are checked. Rows with a negative constellation, a
                // non-finite or non-positive frequency, or a non-finite level are dropped.
                val rows = controls.take(32).mapNotNull { value ->
                    val frequency = value.carrierFrequencyHz.toDouble()
                    val level = value.levelDb
                    if (value.constellationType < 0 || !frequency.isFinite() ||
                        frequency <= 0.0 || !level.isFinite()
                    ) {
                        return@mapNotNull null
                    }
                    GnssAgcEvidence(value.constellationType, frequency, level)
                }
                // The last argument counts both rejected and uncapped controls: 40 controls with 3
                // invalid among the first 32 give 29 rows and 11. The status reads available
                // whenever any control arrived, even if every row was rejected.
                GnssTrackingEvidence(full, if (controls.isEmpty()) "unavailable" else "available", rows, controls.size - rows.size)
            } catch (error: RuntimeException) {
                // A failing read keeps the full-tracking result but reports the gain controls as
                // unavailable.
                GnssTrackingEvidence(full, "unavailable", emptyList())
            }
        }
    }
}

/*
 * Samples battery and power state on the given handler every five seconds and records each sample,
 * tagged with a device identity map built once per start, into a PhoneDiagnosticBuffer keyed by
 * elapsed-realtime nanoseconds. start must come first for any sampling to happen, and stop also
 * resets the buffer. drain hands buffered data out through the supplied timestamp function.
 */
package com.elrania.raldatro.sensors

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock

class PhoneDiagnostics(
    private val context: Context,
    private val handler: Handler,
    private val timestamp: (Long) -> Double
) {
    private val buffer = PhoneDiagnosticBuffer()
    private var identity: Map<String, Any?>? = null
    private var running = false

    /**
     * Each run schedules the next one 5000 ms later; the running check ends the loop when a run is
     * already queued as stop is called.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (!running) return
            sample()
            handler.postDelayed(this, 5_000L)
        }
    }

    fun start() {
        // Calling stop first keeps a repeated start from posting a second poll chain, which would
        // double the sampling rate.
        stop()
        running = true
        // Built once per start; if device() throws, every sample carries a null "device" entry.
        identity = runCatching { device() }.getOrNull()
        handler.post(poll)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(poll)
        buffer.reset()
    }

    /**
     * Reposting poll makes the next sample happen at once instead of up to five seconds later.
     */
    fun resetCapture(minimumNanos: Long) {
        buffer.reset(minimumNanos)
        if (!running) return
        handler.removeCallbacks(poll)
        handler.post(poll)
    }

    fun drain(deliveredNanos: Long, acquiredNanos: Long): Map<String, Any?>? =
        buffer.drain(deliveredNanos, acquiredNanos, timestamp)

    private fun sample() {
        val battery = runCatching {
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        // A scale of zero or below becomes null, so the percent is never divided by zero; level 45
        // with scale 50 gives 90.0.
        val scale = battery.int(BatteryManager.EXTRA_SCALE)?.takeIf { it > 0 }
        val level = battery.int(BatteryManager.EXTRA_LEVEL)
        val power = runCatching {
            context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        }.getOrNull()
        // Temperature arrives in tenths of a degree, so 315 becomes 31.5 C. Any value outside its
        // accepted range becomes null. runCatching catches every Throwable, so a failing property
        // read yields null instead of ending the sampling loop.
        val values = mapOf(
            "device" to identity,
            "batteryLevelPercent" to
                (if (scale != null && level != null && level in 0..scale) 100.0 * level / scale else null),
            "batteryTemperatureC" to battery.int(BatteryManager.EXTRA_TEMPERATURE)
                ?.let { it / 10.0 }
                ?.takeIf { it in -100.0..200.0 },
            "batteryStatus" to battery.int(BatteryManager.EXTRA_STATUS)?.takeIf { it in 1..5 },
            "pluggedSources" to battery.int(BatteryManager.EXTRA_PLUGGED)?.takeIf { it in 0..15 },
            "powerSaveMode" to runCatching { power?.isPowerSaveMode }.getOrNull(),
            "deviceIdleMode" to runCatching { power?.isDeviceIdleMode }.getOrNull(),
            "interactive" to runCatching { power?.isInteractive }.getOrNull(),
            "thermalStatus" to runCatching {
                power?.currentThermalStatus?.takeIf { it in 0..6 }
            }.getOrNull()
        )
        buffer.record(SystemClock.elapsedRealtimeNanos(), values)
    }

    /**
     * Int.MIN_VALUE marks a missing extra, so a stored Int.MIN_VALUE is also read as absent.
     */
    private fun Intent?.int(key: String): Int? =
        this?.takeIf { it.hasExtra(key) }?.getIntExtra(key, Int.MIN_VALUE)?.takeIf { it != Int.MIN_VALUE }

    private fun device(): Map<String, Any?> {
        val packageInfo = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        val locationManager = runCatching {
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        }.getOrNull()
        // Text fields pass through evidenceText, so each is at most 160 characters with no control
        // characters.
        return mapOf(
            "manufacturer" to Build.MANUFACTURER.evidenceText(),
            "brand" to Build.BRAND.evidenceText(),
            "model" to Build.MODEL.evidenceText(),
            "hardware" to Build.HARDWARE.evidenceText(),
            "androidRelease" to Build.VERSION.RELEASE.evidenceText(),
            "sdkInt" to Build.VERSION.SDK_INT,
            "osBuildId" to Build.ID.evidenceText(),
            "securityPatch" to Build.VERSION.SECURITY_PATCH.evidenceText(),
            "appVersionName" to packageInfo?.versionName.evidenceText(),
            "appVersionCode" to packageInfo?.longVersionCode?.takeIf { it >= 0 }?.toString(),
            "nativeEvidenceVersion" to "phone-evidence-v1",
            "gnssHardwareModel" to runCatching {
                locationManager?.gnssHardwareModelName.evidenceText()
            }.getOrNull(),
            "gnssHardwareYear" to runCatching {
                // Years outside 2000..2100 are reported as null.
                locationManager?.gnssYearOfHardware?.takeIf { it in 2000..2100 }
            }.getOrNull()
        )
    }

    // Strips control characters, truncates, and avoids leaving a dangling high surrogate.
    private fun String?.evidenceText(limit: Int = 160): String? {
        // Null input stays null, while a string that becomes empty after filtering returns "". If
        // the 160th character is a high surrogate, the result has 159 characters.
        return this
            ?.filterNot(Char::isISOControl)
            ?.take(limit)
            ?.let { value ->
                if (value.isNotEmpty() && value.last().isHighSurrogate()) {
                    value.dropLast(1)
                } else {
                    value
                }
            }
    }
}

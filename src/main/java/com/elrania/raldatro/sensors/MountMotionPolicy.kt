package com.elrania.raldatro.sensors

internal object MountMotionPolicy {
    // Motion counts as fresh for 100 ms after the last sample.
    fun freshMotion(hasMotion: Boolean, nowNanos: Long, lastMotionNanos: Long): Boolean {
        // A sample stamped after now would give a negative gap and otherwise pass the 100 ms
        // check.
        return hasMotion && nowNanos >= lastMotionNanos && nowNanos - lastMotionNanos < 100_000_000L
    }

    // Reports a location failure when recording without a fix for more than 15 s.
    fun watchdog(recording: Boolean, nowNanos: Long, lastLocationNanos: Long): MountWatchdogFailure? {
        return if (recording && nowNanos - lastLocationNanos > 15_000_000_000L) MountWatchdogFailure.LOCATION else null
    }
}

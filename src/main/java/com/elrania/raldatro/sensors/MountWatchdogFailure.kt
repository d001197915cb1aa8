/*
 * Each failure carries a mount-invalidation flag and message text; LOCATION leaves the mount
 * valid.
 */
package com.elrania.raldatro.sensors

internal enum class MountWatchdogFailure(
    val invalidatesMount: Boolean,
    val message: String,
) {
    LOCATION(false, "Recording stopped because location updates stopped responding."),
}

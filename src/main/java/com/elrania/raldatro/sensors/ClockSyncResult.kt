/*
 * Describes the outcome of one clock-sync exchange: accepted, ignored with a reason, or
 * invalidated by conflicting bounds, all as strings.
 */
package com.elrania.raldatro.sensors

sealed class ClockSyncResult(val outcome: String, val reason: String?) {
    data object Accepted : ClockSyncResult("accepted", null)

    data class Ignored(val cause: ClockSyncIgnoredReason) :
        ClockSyncResult("ignored", cause.diagnostic)

    data object Invalidated : ClockSyncResult("invalidated", "conflicting_bounds")
}

/*
 * An exception used when GNSS tracking cannot be registered, giving a reason and whether it is
 * unsupported.
 */
package com.elrania.raldatro.sensors

class GnssTrackingUnavailable(val reason: String, val unsupported: Boolean = false) : RuntimeException(reason)

/*
 * Holds a list of values stamped with a nanosecond time.
 */
package com.elrania.raldatro.sensors

internal data class TimedVector(val nanos: Long, val values: List<Double>)

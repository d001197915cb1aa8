/*
 * Names two kinds of motion vector: acceleration and rotation rate.
 */
package com.elrania.raldatro.sensors

internal enum class ImuVector { ACCELERATION, ROTATION_RATE }

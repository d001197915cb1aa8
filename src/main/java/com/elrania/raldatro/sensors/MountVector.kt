/*
 * Lists three vector kinds, with no data or behaviour attached.
 */
package com.elrania.raldatro.sensors

internal enum class MountVector { ACCELERATION, GRAVITY, ROTATION_RATE }

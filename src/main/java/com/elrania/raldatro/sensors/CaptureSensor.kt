/*
 * Lists the capture sensor streams, each with its external name and number of values per sample.
 */
package com.elrania.raldatro.sensors

enum class CaptureSensor(val wireName: String, val dimensions: Int) {
    ACCELEROMETER("accelerometer", 3),
    GRAVITY("gravity", 3),
    GYROSCOPE("gyroscope", 3),
    ATTITUDE("attitude", 4);
}

/*
 * Holds a gyroscope sensor's properties, validates and cleans them, and turns them into a plain
 * map for diagnostics.
 */
package com.elrania.raldatro.sensors

internal data class GyroSensorDescription(
    val name: String,
    val vendor: String,
    val version: Int,
    val type: Int,
    val resolution: Double,
    val maximumRange: Double,
    val minDelayUs: Int
) {
    /**
     * Returns null for any negative number or non-finite double; otherwise returns a copy with
     * control characters removed from name and vendor and each cut to 160 characters.
     */
    fun sanitized(): GyroSensorDescription? {
        if (version < 0 || type < 0 || minDelayUs < 0 ||
            !resolution.isFinite() || resolution < 0.0 ||
            !maximumRange.isFinite() || maximumRange < 0.0
        ) return null
        fun clean(value: String) = value.filterNot(Char::isISOControl).take(160)
        return copy(name = clean(name), vendor = clean(vendor))
    }

    fun snapshot(): Map<String, Any> = mapOf(
        "name" to name,
        "vendor" to vendor,
        "version" to version,
        "type" to type,
        "resolution" to resolution,
        "maximumRange" to maximumRange,
        "minDelayUs" to minDelayUs
    )
}

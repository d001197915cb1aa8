/*
 * Builds a GPS policy from an untyped map. It checks revision, accuracy and source, and reads
 * optional readiness tuning. When no readiness map is given, every tuning value uses its default.
 * When one is given, each key must be present and within its range, and a configuration
 * fingerprint is required. Invalid input throws `IllegalArgumentException` via `require`.
 */
package com.elrania.raldatro.sensors

data class GpsPolicy(
    val revision: Long,
    val maxAccuracyMeters: Double,
    val source: String,
    val requiredFixCount: Int = GpsReadiness.REQUIRED_FIX_COUNT,
    val requiredDurationMs: Double = GpsReadiness.REQUIRED_DURATION_MS,
    val maxFixAgeMs: Double = GpsReadiness.MAX_FIX_AGE_MS,
    val maxFixGapMs: Double = GpsReadiness.MAX_FIX_GAP_MS,
    val gracePeriodMs: Double = GpsGraceLease.GRACE_MS,
    val configurationFingerprint: String? = null
) {
    companion object {
        fun from(value: Map<String, Any?>): GpsPolicy {
            // Any `Number` type is accepted and widened to `Double`, so integral JSON values and
            // doubles both pass.
            val revision = (value["revision"] as? Number)?.toDouble()
            val accuracy = (value["maxAccuracyMeters"] as? Number)?.toDouble()
            val source = value["source"] as? String
            // Revision must be a non-negative integer no larger than 2^53 - 1.
            require(revision != null && revision.isFinite() && revision >= 0 &&
                revision <= 9_007_199_254_740_991.0 && revision % 1 == 0.0) { "Invalid GPS policy revision." }
            // Both bounds are inclusive, so 1 and 1000 are valid.
            require(accuracy != null && accuracy.isFinite() && accuracy in 1.0..1_000.0) {
                "GPS accuracy must be between 1 and 1000 metres."
            }
            // This check also rules out null, which makes the later `source!!` hold.
            require(source in setOf("server", "cache", "default")) { "Invalid GPS policy source." }
            val readiness = value["readiness"] as? Map<*, *>
            // Used only when readiness is present; in that case a missing or non-numeric key
            // throws instead of falling back.
            fun number(key: String, fallback: Double, min: Double, max: Double): Double {
                if (readiness == null) return fallback
                val item = (readiness[key] as? Number)?.toDouble()
                require(item != null && item.isFinite() && item in min..max) {
                    "Invalid GPS readiness parameter: $key"
                }
                return item
            }
            val fixCount = number("requiredFixCount", 3.0, 2.0, 10.0)
            // A value such as 3.5 passes the range check but is rejected here.
            require(fixCount % 1 == 0.0) { "GPS fix count must be an integer." }
            val fingerprint = value["configurationFingerprint"] as? String
            // A fingerprint is required only alongside readiness. Without readiness, any string or
            // null passes through unchecked.
            require(
                readiness == null || (fingerprint != null && Regex("fnv1a32:[0-9a-f]{8}").matches(fingerprint))
            ) { "Missing GPS configuration identity." }
            // The revision is a whole number no larger than 2^53 - 1, so `toLong()` converts it
            // exactly.
            return GpsPolicy(
                revision.toLong(),
                accuracy,
                source!!,
                fixCount.toInt(),
                number("requiredDurationMs", GpsReadiness.REQUIRED_DURATION_MS, 1_000.0, 10_000.0),
                number("maxFixAgeMs", GpsReadiness.MAX_FIX_AGE_MS, 500.0, 4_000.0),
                number("maxFixGapMs", GpsReadiness.MAX_FIX_GAP_MS, 500.0, 4_000.0),
                number("gracePeriodMs", GpsGraceLease.GRACE_MS, 30_000.0, 600_000.0),
                fingerprint
            )
        }
    }
}

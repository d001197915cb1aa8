/*
 * Builds validated motion-capture settings from an untyped map and derives which raw IMU paths the
 * chosen estimator needs.
 */
package com.elrania.raldatro.sensors

internal data class MotionCapturePolicy(
  val filtered: Boolean = true,
  val recordRaw: Boolean = false,
  val engineCylinders: Int = 0,
  val estimator: String = "platform",
) {
  /**
   * Both "raldatro" and "fallback" read raw IMU data, and only "fallback" also sets
   * usesImuFallback.
   */
  val usesRawImu: Boolean get() = estimator == "raldatro" || estimator == "fallback"
  val usesImuFallback: Boolean get() = estimator == "fallback"

  companion object {
    /**
     * A missing or non-Boolean filtered or recordRaw throws IllegalStateException, while a bad
     * cylinder count or estimator throws IllegalArgumentException from require.
     */
    fun from(values: Map<String, Any?>): MotionCapturePolicy {
      val filtered = values["filtered"] as? Boolean
        ?: throw IllegalStateException("Choose filtered or legacy sensors.")
      val raw = values["recordRaw"] as? Boolean
        ?: throw IllegalStateException("Choose raw sensor recording.")
      // A missing or non-numeric count defaults to 0, and a Double such as 4.7 truncates to 4
      // before the 0..12 check.
      val cylinders = (values["engineCylinders"] as? Number)?.toInt() ?: 0
      require(cylinders in 0..12) { "Invalid cylinder count." }
      val estimator = values["estimator"] ?: "platform"
      require(estimator == "platform" || estimator == "raldatro" || estimator == "fallback") {
        "Invalid motion estimator."
      }
      return MotionCapturePolicy(filtered, raw, cylinders, estimator as String)
    }
  }
}

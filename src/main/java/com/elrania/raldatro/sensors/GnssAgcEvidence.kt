/*
 * Carries a level in decibels for one constellation type and carrier frequency.
 */
package com.elrania.raldatro.sensors

data class GnssAgcEvidence(
  val constellationType: Int,
  val carrierFrequencyHz: Double,
  val levelDb: Double
)

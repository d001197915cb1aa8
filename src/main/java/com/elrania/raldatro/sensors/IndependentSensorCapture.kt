/*
 * Buffers validated sensor samples and emits them as sensor event maps only around gaps between
 * completions. offer filters, throttles and queues samples; complete, poll and flush decide
 * whether a gap warrants an event and call drain, which empties the queue up to a cutoff and lists
 * required sensors that went quiet.
 */
package com.elrania.raldatro.sensors

import kotlin.math.abs

class IndependentSensorCapture(
  private val originNanos: Long,
  private val requiredSensors: Set<CaptureSensor> = CaptureSensor.values().toSet(),
) {
  companion object {
    const val INTERRUPTION_NANOS = 100_000_000L
    private const val SAMPLE_INTERVAL_NANOS = 20_000_000L
    private const val REPORT_INTERVAL_NANOS = 100_000_000L
    private const val MAX_INPUT_AGE_NANOS = 500_000_000L
    const val MAX_SAMPLES = 128
  }

  private data class Sample(
    val sensor: CaptureSensor,
    val measured: Long,
    val received: Long,
    val values: List<Double>,
  )

  private val samples = ArrayDeque<Sample>()
  private val latest = mutableMapOf<CaptureSensor, Long>()
  private val retained = mutableMapOf<CaptureSensor, Long>()
  private var minimumNanos = originNanos
  private var lastCompleteReceived = originNanos
  /**
   * Starts one below the origin so that a sample measured exactly at the origin still passes the
   * check in offer and is queued.
   */
  private var lastCompleteMeasured = originNanos - 1L
  private var lastReportedReceived = originNanos
  private var dropped = 0L
  private var interrupted = false

  val pendingSamples: Int
    get() = samples.size

  fun offer(
    sensor: CaptureSensor,
    measured: Long,
    received: Long,
    values: List<Double>,
  ): Boolean {
    if (measured < minimumNanos || measured > received) return false
    if (received - measured > MAX_INPUT_AGE_NANOS || values.size != sensor.dimensions) return false
    if (values.any { it.isNaN() || it.isInfinite() }) return false
    val last = latest[sensor]
    // Measured times must strictly increase per sensor, so a repeated time is rejected.
    if (last != null && measured <= last) return false
    // Attitude values must have unit norm.
    if (sensor == CaptureSensor.ATTITUDE) {
      val norm = values.sumOf { it * it }
      // The tolerance applies to the squared norm, since no square root is taken.
      if (abs(norm - 1) > 0.002) return false
    }
    // Recorded before queuing, so samples that are accepted but not queued still count as seen for
    // missingSensors.
    latest[sensor] = measured
    val sample = Sample(sensor, measured, received, values.toList())
    if (measured <= lastCompleteMeasured) return true
    val previous = retained[sensor]
    // Keeps at most one queued sample per sensor per 20 ms: with one retained at 100 ms, a sample
    // at 115 ms returns true but is not queued.
    if (previous != null && measured - previous < SAMPLE_INTERVAL_NANOS) return true
    retained[sensor] = measured
    // A full queue evicts its oldest sample and counts it for sensorSamplesDroppedCount.
    if (samples.size == MAX_SAMPLES) {
      samples.removeFirst(); dropped += 1
    }
    samples.addLast(sample)
    return true
  }

  fun poll(now: Long, timestamp: (Long) -> Double): Map<String, Any>? {
    // Emits at most once per report interval, and only after no completion has arrived for the
    // interruption span.
    if (now - lastCompleteReceived < INTERRUPTION_NANOS) return null
    if (now - lastReportedReceived < REPORT_INTERVAL_NANOS) return null
    interrupted = true
    return drain(now, now, timestamp)
  }

  fun complete(measured: Long, received: Long, timestamp: (Long) -> Double): Map<String, Any>? {
    val completeAfterGap = interrupted ||
      received - lastCompleteReceived >= INTERRUPTION_NANOS
    val event = if (completeAfterGap) {
      val hasData = samples.any { it.measured <= measured }
      // After an interruption, an event needs queued data, but a gap first detected here emits
      // even an empty event.
      if (hasData || !interrupted) drain(measured, received, timestamp) else null
    } else null
    samples.removeAll { it.measured <= measured }
    lastCompleteMeasured = maxOf(lastCompleteMeasured, measured)
    lastCompleteReceived = received
    interrupted = false
    dropped = 0
    return event
  }

  fun flush(now: Long, timestamp: (Long) -> Double): Map<String, Any>? {
    // Unlike poll, this ignores the report interval and emits whenever an interruption is already
    // flagged.
    if (!interrupted && now - lastCompleteReceived < INTERRUPTION_NANOS) return null
    interrupted = true; return drain(now, now, timestamp)
  }

  fun resetCapture(minimum: Long) {
    minimumNanos = maxOf(originNanos, minimum)
    samples.clear()
    dropped = 0
    // Clears queued samples but keeps latest and retained, so per-sensor ordering and throttling
    // still hold across the reset.
    lastReportedReceived = minimumNanos
  }

  fun clear() {
    samples.clear(); latest.clear(); retained.clear()
    dropped = 0; interrupted = false
  }

  private fun drain(
    measured: Long,
    received: Long,
    timestamp: (Long) -> Double,
  ): Map<String, Any> {
    val eligible = samples.filter { it.measured <= measured }
    samples.removeAll { it.measured <= measured }
    return mapOf(
      "type" to "sensor",
      "timestampMs" to timestamp(received),
      "measurementTimestampMs" to timestamp(measured),
      "sensorSamples" to eligible.map {
        mapOf(
          "sensor" to it.sensor.wireName,
          "timestampMs" to timestamp(it.received),
          "measurementTimestampMs" to timestamp(it.measured),
          "values" to it.values,
        )
      },
      "missingSensors" to requiredSensors.filter { sensor ->
        val seen = latest[sensor]
        // A sensor last seen at 390 ms is reported missing for a cutoff of 500 ms, since the 110
        // ms gap reaches the limit.
        seen == null || measured - seen >= INTERRUPTION_NANOS
      }.map { it.wireName },
      "sensorSamplesDroppedCount" to dropped,
    ).also { dropped = 0; lastReportedReceived = received }
  }
}

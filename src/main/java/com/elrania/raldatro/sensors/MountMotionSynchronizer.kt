/*
 * Matches attitude quaternions with three-axis vector readings by linearly interpolating each
 * MountVector stream at every attitude's timestamp. addVector and addAttitude validate samples and
 * buffer them in bounded, time-ordered queues. drain then walks pending attitudes oldest first: it
 * discards those that have expired or cannot be bracketed, emits matched results, and stops at the
 * first attitude that some stream has not yet reached. With fixedCadence, attitudes are first
 * resampled onto a grid stepping by RawImuSynchronizer.FRAME_INTERVAL_NANOS. clear empties the
 * buffers and timing state, while the counters keep accumulating.
 */
package com.elrania.raldatro.sensors

internal class MountMotionSynchronizer(
    private val fixedCadence: Boolean = false,
) {
  private data class VectorSample(
      val timestampNanos: Long,
      val values: List<Double>,
  )

  private data class Attitude(
      val timestampNanos: Long,
      val receivedNanos: Long,
      val quaternion: List<Double>,
  )

  /**
   * A null values with waiting false means this attitude can never be matched. waiting true means
   * the stream has no sample at or after the target yet, so a later drain may succeed.
   */
  private data class Interpolation(
      val values: List<Double>? = null,
      val waiting: Boolean = false,
      val timestampBeforeNanos: Long? = null,
      val timestampAfterNanos: Long? = null,
  )

  private val vectors: MutableMap<MountVector, MutableList<VectorSample>> =
      MountVector.values().associateWithTo(mutableMapOf()) { mutableListOf() }

  private val attitudes: MutableList<Attitude> = mutableListOf()

  private var lastAttitudeNanos: Long = Long.MIN_VALUE

  private var previousAttitude: Attitude? = null

  private var nextFrameNanos: Long = Long.MIN_VALUE

  var droppedCount: Long = 0L
    private set
  var missingLowerBrackets: Long = 0L
    private set
  var oversizedBrackets: Long = 0L
    private set
  var expiredAttitudes: Long = 0L
    private set
  var waitingFor: List<String> = emptyList()
    private set

  val pendingAttitudes: Int
    get() = attitudes.size

  fun addVector(
      kind: MountVector,
      timestampNanos: Long,
      values: List<Double>,
  ) {
    if (values.size != 3 || !values.all { it.isFinite() }) {
      droppedCount++
      return
    }
    val samples = vectors.getValue(kind)
    // Each stream's timestamps must strictly increase, which lets interpolate treat the list as
    // sorted.
    if (samples.isNotEmpty() && timestampNanos <= samples.last().timestampNanos) {
      droppedCount++
      return
    }
    samples.add(VectorSample(timestampNanos, values.toList()))
    // Keep at most MAX_VECTOR_SAMPLES and only the history needed to bracket recent attitudes.
    while (samples.size > MAX_VECTOR_SAMPLES ||
        (samples.size > 2 &&
            (timestampNanos - samples[1].timestampNanos) > HISTORY_NANOS)) {
      // Age is checked on samples[1], so one sample older than HISTORY_NANOS survives as a lower
      // bracket. For example, with the newest at 700 ms and samples[1] at 50 ms (a 650 ms gap),
      // samples[0] is removed, and trimming stops once samples[1] falls within 600 ms.
      samples.removeAt(0)
    }
  }

  fun addAttitude(
      timestampNanos: Long,
      receivedNanos: Long,
      quaternion: List<Double>,
  ) {
    val age: Long = receivedNanos - timestampNanos
    // Rejects timestamps that do not increase, receipt before measurement, and samples already
    // older than MAX_AGE_NANOS on arrival.
    if (timestampNanos <= lastAttitudeNanos ||
        receivedNanos < timestampNanos ||
        age > MAX_AGE_NANOS ||
        quaternion.size != 4 ||
        !quaternion.all { it.isFinite() }) {
      droppedCount++
      return
    }
    lastAttitudeNanos = timestampNanos
    if (fixedCadence) {
      // Resample attitudes onto a fixed 20 ms grid between the previous and current sample.
      val previous: Attitude? = previousAttitude
      previousAttitude = Attitude(timestampNanos, receivedNanos, quaternion.toList())
      // On the first sample or after a gap over MAX_BRACKET_NANOS, the grid restarts at this
      // timestamp, so no frames are synthesized across the gap. Otherwise it continues from the
      // previous grid position.
      if (previous == null || timestampNanos - previous.timestampNanos > MAX_BRACKET_NANOS) {
        nextFrameNanos = timestampNanos
      }
      while (nextFrameNanos <= timestampNanos) {
        // For example, with the previous attitude at 0 ms, the current one at 30 ms and a frame at
        // 20 ms, the fraction is 20/30 ≈ 0.667.
        val fraction: Double =
            if (previous == null || timestampNanos == previous.timestampNanos) {
              1.0
            } else {
              (nextFrameNanos - previous.timestampNanos).toDouble() /
                  (timestampNanos - previous.timestampNanos)
            }
        // Flip the current quaternion into the previous one's hemisphere to interpolate the short way.
        val sign = if (previous == null) 1 else if (
            quaternion.indices.sumOf { i -> quaternion[i] * previous.quaternion[i] } < 0.0
        ) -1 else 1
        val interpolated: List<Double> =
            if (previous == null) {
              quaternion
            } else {
              // Components are blended linearly and then rescaled to unit length below. Every
              // frame produced here carries the current sample's receivedNanos.
              quaternion.indices.map { i ->
                previous.quaternion[i] +
                    ((sign * quaternion[i]) - previous.quaternion[i]) * fraction
              }
            }
        val norm: Double = kotlin.math.sqrt(interpolated.sumOf { axis -> axis * axis })
        attitudes.add(
            Attitude(
                timestampNanos = nextFrameNanos,
                receivedNanos = receivedNanos,
                quaternion = interpolated.map { axis -> axis / norm },
            ))
        // Because the loop test is <=, a frame falling exactly on the current timestamp is
        // emitted, and the next frame starts one interval later.
        nextFrameNanos += RawImuSynchronizer.FRAME_INTERVAL_NANOS
      }
    } else {
      attitudes.add(Attitude(timestampNanos, receivedNanos, quaternion.toList()))
    }
    // The oldest attitudes are evicted down to the cap, and each eviction counts as dropped.
    while (attitudes.size > MAX_ATTITUDE_SAMPLES) {
      attitudes.removeAt(0)
      droppedCount++
    }
  }

  fun drain(receivedNanos: Long): List<SynchronizedMountMotion> {
    val result: MutableList<SynchronizedMountMotion> = mutableListOf()
    waitingFor = emptyList()
    while (attitudes.isNotEmpty()) {
      val attitude: Attitude = attitudes.first()
      // An attitude expires once drain runs more than MAX_WAIT_NANOS after its receipt or more
      // than MAX_AGE_NANOS after its measurement.
      if (receivedNanos - attitude.receivedNanos > MAX_WAIT_NANOS ||
          receivedNanos - attitude.timestampNanos > MAX_AGE_NANOS) {
        attitudes.removeAt(0)
        droppedCount++
        expiredAttitudes++
        continue
      }
      val interpolations: List<Interpolation> =
          MountVector.values().map {
            interpolate(vectors.getValue(it), attitude.timestampNanos)
          }
      // A definite failure on any stream drops the attitude, even if other streams are still
      // waiting.
      if (interpolations.any { it.values == null && !it.waiting }) {
        attitudes.removeAt(0)
        droppedCount++
        continue
      }
      // Stopping here keeps this attitude and all later ones queued. waitingFor names the stalled
      // streams in lowercase, in MountVector.values() order.
      if (interpolations.any { it.waiting }) {
        waitingFor =
            interpolations.indices
                .filter { interpolations[it].waiting }
                .map { MountVector.values()[it].name.lowercase() }
        break
      }
      attitudes.removeAt(0)
      // Positions 0 to 2 follow MountVector.values() order, and only the third stream's bracket
      // timestamps are passed on.
      result.add(
          SynchronizedMountMotion(
              attitude.timestampNanos,
              attitude.quaternion,
              interpolations[0].values!!,
              interpolations[1].values!!,
              interpolations[2].values!!,
              interpolations[2].timestampBeforeNanos!!,
              interpolations[2].timestampAfterNanos!!,
          ))
    }
    return result
  }

  /**
   * droppedCount, the other counters and waitingFor are not reset.
   */
  fun clear() {
    vectors.values.forEach { it.clear() }
    attitudes.clear()
    lastAttitudeNanos = Long.MIN_VALUE
    previousAttitude = null
    nextFrameNanos = Long.MIN_VALUE
  }

  companion object {
    private const val MAX_VECTOR_SAMPLES: Int = 128

    private const val MAX_ATTITUDE_SAMPLES: Int = 32

    private const val HISTORY_NANOS: Long = 600_000_000L

    private const val MAX_AGE_NANOS: Long = 500_000_000L

    private const val MAX_BRACKET_NANOS: Long = 100_000_000L

    private const val MAX_WAIT_NANOS: Long = 100_000_000L
  }

  private fun interpolate(
      samples: List<VectorSample>,
      target: Long,
  ): Interpolation {
    if (samples.isEmpty()) return Interpolation(waiting = true)
    // Finds the first sample at or after the target. An exact match is returned directly, with
    // both bracket times equal.
    val upperIndex: Int = samples.indexOfFirst { it.timestampNanos >= target }
    if (upperIndex == -1) return Interpolation(waiting = true)
    val upper: VectorSample = samples[upperIndex]
    if (upper.timestampNanos == target) {
      return Interpolation(
          values = upper.values,
          timestampBeforeNanos = upper.timestampNanos,
          timestampAfterNanos = upper.timestampNanos,
      )
    }
    // A target earlier than the oldest retained sample can never be bracketed, so it counts as
    // unmatched rather than waiting.
    if (upperIndex == 0) {
      missingLowerBrackets++
      return Interpolation()
    }
    val lower: VectorSample = samples[upperIndex - 1]
    val bracket: Long = upper.timestampNanos - lower.timestampNanos
    if (bracket > MAX_BRACKET_NANOS) {
      oversizedBrackets++
      return Interpolation()
    }
    // For example, a lower sample at 10 ms with value 1.0, an upper one at 30 ms with 3.0 and a
    // target of 25 ms give a fraction of 0.75 and a value of 2.5.
    val fraction: Double = (target - lower.timestampNanos).toDouble() / bracket
    return Interpolation(
        values = lower.values.indices.map { i -> lower.values[i] + (upper.values[i] - lower.values[i]) * fraction },
        timestampBeforeNanos = lower.timestampNanos,
        timestampAfterNanos = upper.timestampNanos,
    )
  }
}

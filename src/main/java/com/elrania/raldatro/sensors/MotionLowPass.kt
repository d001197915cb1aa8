/*
 * Smooths three-axis timestamped samples with a Hamming-windowed sinc kernel spanning the latest
 * 60 ms of history. Each add call updates the bounded history and, once that history covers the
 * whole window, returns one vector stamped 30 ms back at the kernel centre.
 */
package com.elrania.raldatro.sensors

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Windowed-sinc low-pass reconstruction with a 15 Hz cutoff and a constant
 * 30 ms group delay.
 */
internal class MotionLowPass {
  companion object {
    const val DELAY_NANOS = 30_000_000L
    private const val MAXIMUM_GAP_NANOS = 100_000_000L
    private const val MAXIMUM_SAMPLES = 1_024

    private fun kernel(nanos: Long, time: Long): Double {
      val seconds = (time - (nanos - DELAY_NANOS)).toDouble() / 1_000_000_000.0
      val argument = 2.0 * PI * 15.0 * seconds
      val sinc = if (abs(argument) < 0.000_000_000_1) 1.0 else sin(argument) / argument
      // The window equals 1 at the centre and 0.08 at the edges, 30 ms either side.
      val window = 0.54 + 0.46 * cos(PI * seconds / 0.03)
      return sinc * window
    }
  }

  private val samples = ArrayDeque<TimedVector>()

  fun add(nanos: Long, values: List<Double>): TimedVector? {
    if (values.size != 3 || values.any { !it.isFinite() }) return null
    val last = samples.lastOrNull()?.nanos
    if (last != null && nanos <= last) return null
    // A gap over 100 ms restarts the history, so samples are never smoothed across it.
    if (last != null && nanos - last > MAXIMUM_GAP_NANOS) samples.clear()

    samples.addLast(TimedVector(nanos, values.toList()))
    val first = nanos - (2L * DELAY_NANOS)
    // Keeps at most one sample at or before the window start, so the start value can be
    // interpolated.
    while (samples.size > 2 && samples[1].nanos <= first) samples.removeFirst()
    while (samples.size > MAXIMUM_SAMPLES) samples.removeFirst()
    if (samples.first().nanos > first) return null

    val rows = samples.toList()
    val leftWeight = (first - rows[0].nanos).toDouble() / (rows[1].nanos - rows[0].nanos)
    var left = TimedVector(
      first,
      List(3) { axis -> rows[0].values[axis] + leftWeight * (rows[1].values[axis] - rows[0].values[axis]) },
    )
    val total = DoubleArray(3)
    var weight = 0.0
    for (right in rows.drop(1)) {
      val span = (right.nanos - left.nanos) / 1_000_000_000.0
      // Trapezoid rule: each interval adds half its width times the kernel at both ends, so 10 ms
      // spacing gives six intervals across 60 ms.
      val leftKernel = span * kernel(nanos, left.nanos) / 2.0
      val rightKernel = span * kernel(nanos, right.nanos) / 2.0
      weight += leftKernel + rightKernel
      for (axis in 0 until 3) {
        total[axis] += leftKernel * left.values[axis] + rightKernel * right.values[axis]
      }
      left = right
    }
    if (weight <= 0.0) return null
    // Dividing by the summed weights gives the kernel unit gain.
    return TimedVector(nanos - DELAY_NANOS, total.map { it / weight })
  }

  fun clear() = samples.clear()
}

/*
 * Chooses the delay before the next clock sync probe. Once uncertainty is below target (1.5 while
 * streaming, 8 otherwise), the clock's own delay is used, guided between max(137, normal - 50) and
 * normal when guidance returns a value. Otherwise fixed delays cycle, with every third one
 * returned unguided and the others guided within 43 to 149.
 */
package com.elrania.raldatro.sensors

internal class EnclosureSyncCadence {
    private val delays = longArrayOf(43, 67, 101, 137, 79, 113, 53, 149)
    private var phase = 0
    private var burst = 0
    private var guidance = 0
    fun reset() {
        burst = 0
        phase = 0
        guidance = 0
    }
    fun next(clock: EnclosureClock, now: Long, streaming: Boolean): Long {
        val target = if (streaming) 1.5 else 8.0
        if (clock.uncertaintyMs(now)?.let { it < target } == true) {
            burst = 0
            val normal = clock.nextSyncDelayMs(now, target)
            return clock.guideProbeDelayMs(
                now,
                normal,
                maxOf(137, normal - 50),
                normal,
            ) ?: normal
        }
        // Twelve uncertain probes pass, then the thirteenth call pauses for 2503.
        if (burst++ >= 12) {
            burst = 0
            return 2_503
        }
        val delay = delays[phase].also {
            phase = (phase + 1) % delays.size
        }
        return if (guidance++ % 3 == 0) {
            delay
        } else {
            clock.guideProbeDelayMs(now, delay, 43, 149) ?: delay
        }
    }
}

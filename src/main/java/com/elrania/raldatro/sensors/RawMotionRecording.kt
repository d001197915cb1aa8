/*
 * Streams raw motion samples to a JSONL file without blocking callers. append turns each sample
 * into one JSON array line and offers it to a bounded queue. A daemon worker thread, started at
 * construction, writes a header line and then drains the queue. close stops intake, and the worker
 * exits once the queue is empty. snapshot reports the path, written length, dropped rows and any
 * failure.
 */
package com.elrania.raldatro.sensors

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/** Non-blocking JSONL writer for raw IMU samples. */
class RawMotionRecording(
    directory: File,
    sessionId: String,
    epochMs: Double,
    private val originNanos: Long,
    private val source: Map<String, String>? = null,
) {
    val relativePath = "sensor-raw/$sessionId.jsonl"
    /**
     * Holds at most 2048 rows; when it is full, append drops the row and counts it instead of
     * waiting.
     */
    private val queue = ArrayBlockingQueue<String>(2048)
    private val drops = AtomicLong()
    private val written = AtomicLong()

    @Volatile private var running = true
    @Volatile private var failure: String? = null
    private val worker = Thread({
        try {
            directory.mkdirs()
            val file = File(directory, "$sessionId.jsonl")
            OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8).buffered().use { writer ->
                val sourceJson = source?.let { ",\"source\":${JSONObject(it)}" }.orEmpty()
                val header = "{\"version\":\"raw-motion-v1\",\"sessionId\":\"$sessionId\",\"epochMs\":$epochMs,\"columns\":[\"androidSensorType\",\"acquisitionMsSinceOrigin\",\"callbackMsSinceOrigin\",\"accuracy\",\"values\"]$sourceJson}\n"
                writer.write(header)
                written.addAndGet(header.length.toLong())
                // Keeps draining after close until the queue is empty, so rows queued before close
                // are still written.
                while (running || queue.isNotEmpty()) {
                    // The timed poll lets the loop recheck running about every 250 ms rather than
                    // blocking forever.
                    val item = queue.poll(250, TimeUnit.MILLISECONDS) ?: continue
                    // Fails when free space drops under 64 MiB (64 shl 20 bytes).
                    if (directory.usableSpace < 64L shl 20) throw IOException("Low storage")
                    writer.write(item)
                    written.addAndGet(item.length.toLong())
                    // Flushes only once the backlog is drained, which batches writes under load.
                    if (queue.isEmpty()) writer.flush()
                }
            }
        } catch (_: Exception) {
            failure = "Raw sensor recording could not continue."
            // Rows still queued at failure are counted as dropped.
            drops.addAndGet(queue.size.toLong())
            queue.clear()
        }
    }, "drift-raw-sensors").apply { isDaemon = true; start() }

    fun append(type: Int, measured: Long, received: Long, accuracy: Int, values: List<Double>) {
        if (!running || failure != null) return
        // Times become milliseconds since originNanos; for example, a measurement 2_500_000 ns
        // after origin gives 2.5.
        val row = "[$type,${(measured - originNanos) / 1_000_000.0},${(received - originNanos) / 1_000_000.0},$accuracy,[${values.joinToString(",")}]]\n"
        if (!queue.offer(row)) drops.incrementAndGet()
    }

    fun snapshot() = mapOf<String, Any?>("path" to relativePath, "bytes" to written.get(), "droppedSamples" to drops.get(), "error" to failure)

    fun close() { running = false }
}

/*
 * Writes debug JSON log lines pairing a wall-clock instant with elapsed-realtime nanoseconds read
 * just before and after it, only when the app is debuggable and the tag allows DEBUG. IMU samples
 * are throttled by receive time before reaching record.
 */
package com.elrania.raldatro.sensors

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Process
import android.os.SystemClock
import android.util.Log
import org.json.JSONObject
import java.time.Instant

class EnclosureClockTrace(context: Context) {
    private val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    private var lastImuAt = 0L

    fun record(event: String, fields: Map<String, Any?>) {
        if (!debuggable || !Log.isLoggable(TAG, Log.DEBUG)) return
        // Monotonic reads on both sides bracket the wall-clock read, so their gap bounds when it
        // was taken.
        val before = SystemClock.elapsedRealtimeNanos()
        val now = Instant.now()
        val after = SystemClock.elapsedRealtimeNanos()
        val payload = JSONObject(fields)
            .put("event", event)
            .put("pid", Process.myPid())
            .put("anchorBeforeNs", before.toString())
            .put("anchorAfterNs", after.toString())
            .put("realtimeNs", (now.epochSecond * 1_000_000_000L + now.nano).toString())
        Log.d(TAG, payload.toString())
    }

    fun imu(sequence: Int, tickUs: Long, received: Long, mapped: Long, delivered: Long, uncertainty: Double?) {
        // Log at most one IMU sample per second of receive time.
        if (received - lastImuAt < 1_000_000_000L) return
        // The window is measured from the last logged sample, and since lastImuAt starts at 0, the
        // first sample logs once received reaches one second.
        lastImuAt = received
        record("imu", mapOf(
            "sequence" to sequence,
            "tickUs" to tickUs,
            "receivedNs" to received.toString(),
            "mappedNs" to mapped.toString(),
            "deliveredNs" to delivered.toString(),
            "uncertaintyMs" to uncertainty,
        ))
    }

    companion object { private const val TAG = "RaldatroClock" }
}

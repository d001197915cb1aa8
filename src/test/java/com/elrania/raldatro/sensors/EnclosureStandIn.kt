/*
 * Stands in for the enclosure hardware (the Bluetooth LE measurement enclosure, a device that is not
 * rebuilt here) over Robolectric's Bluetooth shadows. It answers only the protocol in
 * EnclosureProtocol and EnclosureDevice: it advertises the service to scans filtering for it, offers
 * INFO and the notifying characteristics when connected, answers clock probes [2, 1, token] on
 * CONTROL with [2, 1, token, rxUs, txUs], and after [1, 1] sends IMU frames at its sample rate and
 * GNSS fixes in three fragments until [1, 0].
 */
package com.elrania.raldatro.sensors

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Drives Robolectric's Bluetooth shadows for one device at `address`. Construction enables the
 * adapter, grants scan and connect permissions, routes every GATT connection to this device into
 * `connected`, and starts the advertising loop. Every timer posts to a main-looper Handler, so
 * nothing is sent until the test idles or advances the main looper.
 */
class EnclosureStandIn(
    val address: String = "C0:FF:EE:00:00:01",
    val deviceId: String = "enclosure-1",
    private val sampleRateHz: Int = 100,
) {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * `!!` fails construction at once if the application has no BluetoothManager.
     */
    private val adapter = application.getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The current link: `connected` sets it and `drop` clears it. `notify` sends nothing while it
     * is null.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Keyed by `UUID.toString()`, which is lowercase. The protocol id strings passed to `notify`
     * must be in that form, or `getValue` throws. Rebuilt on every connection.
     */
    private var characteristics = mapOf<String, BluetoothGattCharacteristic>()
    /**
     * Gates both scan results and connections. The advertising loop keeps rescheduling while it is
     * false, so results resume as soon as it is set again.
     */
    var inRange = true
    var streaming = false
        private set
    /**
     * Sent in IMU frames as shorts of value / 0.001, e.g. 9.81 → 9810. Only magnitudes up to
     * 32.767 fit; larger ones wrap when `toShort` keeps the low 16 bits.
     */
    var acceleration = listOf(0.0, 0.0, 9.81)
    /**
     * Sent as value / 0.0001, so only magnitudes up to 3.2767 fit in a short.
     */
    var rotationRate = listOf(0.0, 0.0, 0.0)
    var position = 47.6 to -122.3
    private var imuSequence = 0
    private var fixSequence = 0

    /**
     * Every 100 ms, reports the device with RSSI −60 to each active scan that has a filter on the
     * service UUID. Scans without such a filter get nothing.
     */
    private val advertising: Runnable = Runnable {
        if (inRange) shadowOf(adapter.bluetoothLeScanner).activeScans
            .filter { scan -> scan.scanFilters().any { it.serviceUuid?.uuid == uuid(EnclosureProtocol.SERVICE) } }
            .forEach {
                it.scanCallback()?.onScanResult(
                    ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos())
                )
            }
        handler.postDelayed(advertising, 100)
    }

    /**
     * Builds a 20-byte frame: type bytes 1, 0; a 16-bit sequence; a 32-bit timestamp 2 ms before
     * now; then six shorts. The period is `1000 / sampleRateHz` in integer milliseconds: 100 Hz
     * gives 10 ms, 300 Hz gives 3 ms (about 333 Hz), and a rate of 0 throws.
     */
    private val imuTask: Runnable = Runnable {
        notify(EnclosureProtocol.IMU, frame(20) {
            put(1); put(0); putShort(imuSequence++.toShort()); putInt(ticks(-2_000).toInt())
            (acceleration.map { it / 0.001 } + rotationRate.map { it / 0.0001 }).forEach { putShort(Math.round(it).toShort()) }
        })
        handler.postDelayed(imuTask, 1_000L / sampleRateHz)
    }

    private val gnssTask: Runnable = Runnable {
        // Masked to 0..65535 so the short in the fix and the two header bytes of each fragment
        // carry the same sequence.
        val sequence = fixSequence++ and 0xffff
        // 8 header bytes, two doubles (16 bytes) and five floats (20 bytes) make exactly 44.
        val fix = frame(44) {
            put(1); put(1); putShort(sequence.toShort()); putInt(ticks(-50_000).toInt())
            putDouble(position.first); putDouble(position.second)
            listOf(12f, 90f, 3f, 0.3f, 2f).forEach { putFloat(it) }
        }
        // Fragments 0, 1 and 2 carry 16, 16 and 12 bytes of the fix. Each is prefixed with
        // sequence low, sequence high, index and count 3, giving notifications of 20, 20 and 16
        // bytes.
        listOf(0 until 16, 16 until 32, 32 until 44).forEachIndexed { index, range ->
            notify(EnclosureProtocol.GNSS, byteArrayOf(sequence.toByte(), (sequence shr 8).toByte(), index.toByte(), 3) + fix.sliceArray(range))
        }
        handler.postDelayed(gnssTask, 200)
    }

    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Every `connectGatt` to this device lands in `connected` instead of a real link.
        shadowOf(device).setGattConnectionInterceptor { connected(it) }
        // The first advertisement goes out on the next main-looper idle, not during construction.
        handler.post(advertising)
    }

    /** The link drops (the enclosure stays in range unless inRange is cleared). */
    fun drop() {
        // Without a link this returns, so a second `drop` does nothing.
        val link = gatt ?: return
        stream(false)
        // Cleared before the disconnect callback, so any `notify` the app triggers from that
        // callback is not sent.
        gatt = null
        shadowOf(link).gattCallback.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun uuid(value: String) = UUID.fromString(value)

    /**
     * Unwritten bytes stay zero. Writing past `size` throws BufferOverflowException.
     */
    private fun frame(size: Int, fill: ByteBuffer.() -> Unit) =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    /** The enclosure's 32-bit microsecond clock, started 3 s before the phone's. */
    private fun ticks(offsetUs: Long = 0) = (SystemClock.elapsedRealtimeNanos() / 1_000 + 3_000_000 + offsetUs) and 0xffffffffL

    private fun notify(id: String, bytes: ByteArray) {
        val link = gatt ?: return
        // Calls the app's GATT callback synchronously, on the caller's thread.
        shadowOf(link).gattCallback.onCharacteristicChanged(link, characteristics.getValue(id), bytes)
    }

    private fun stream(on: Boolean) {
        // Repeating the current state changes nothing, so tasks are never posted twice.
        if (on == streaming) return
        streaming = on
        // Turning on posts both tasks, so the first IMU frame and the first fix go out on the next
        // idle. Turning off removes any pending runs.
        listOf(imuTask, gnssTask).forEach { if (on) handler.post(it) else handler.removeCallbacks(it) }
    }

    private fun written(bytes: ByteArray) {
        when {
            // Any second byte other than 1 stops streaming.
            bytes.size == 2 && bytes[0] == 1.toByte() -> stream(bytes[1] == 1.toByte())
            bytes.size == 4 && bytes[0] == 2.toByte() && bytes[1] == 1.toByte() -> {
                // Receive time is taken at the write. Transmit time is taken when the posted reply
                // runs, so txUs − rxUs is how long the looper took to reach the reply.
                val received = ticks()
                handler.post {
                    notify(EnclosureProtocol.CONTROL, frame(12) {
                        // The 12-byte reply echoes the two token bytes, then rx and tx as 32-bit
                        // little-endian ticks.
                        put(2); put(1); put(bytes[2]); put(bytes[3]); putInt(received.toInt()); putInt(ticks().toInt())
                    })
                }
            }
        }
    }

    private fun connected(link: BluetoothGatt) {
        // Out of range, the connection never reports a state change to the app.
        if (!inRange) return
        gatt = link
        val service = BluetoothGattService(uuid(EnclosureProtocol.SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val info = BluetoothGattCharacteristic(uuid(EnclosureProtocol.INFO), PROPERTY_READ, 0)
        @Suppress("DEPRECATION")
        info.value = JSONObject(mapOf(
            "protocolVersion" to 1, "deviceId" to deviceId, "bootId" to "boot-1", "firmwareVersion" to "1.0.0",
            "tier" to "street", "capabilities" to mapOf("imu" to true, "gnss" to true),
            "frameVersion" to "right-top-out-v1", "sampleRateHz" to sampleRateHz,
            "accelerationScale" to 0.001, "rotationRateScale" to 0.0001, "timestampResolutionUs" to 1
        )).toString().toByteArray()
        // Writes that reach `setValue` are passed to `written`. The copy keeps the token bytes
        // fixed for the posted probe reply.
        val control = object : BluetoothGattCharacteristic(uuid(EnclosureProtocol.CONTROL), PROPERTY_WRITE or PROPERTY_NOTIFY, 0) {
            @Deprecated("Deprecated in Java")
            override fun setValue(value: ByteArray?): Boolean = super.setValue(value).also { written(value!!.copyOf()) }
        }
        // No code in this class sends on STATUS.
        val notifying = listOf(control) + listOf(EnclosureProtocol.IMU, EnclosureProtocol.STATUS, EnclosureProtocol.GNSS)
            .map { BluetoothGattCharacteristic(uuid(it), PROPERTY_NOTIFY, 0) }
        (listOf(info) + notifying).forEach { service.addCharacteristic(it) }
        notifying.forEach {
            // Each notifying characteristic gets this descriptor and is registered with the shadow
            // link as allowed to notify.
            it.addDescriptor(BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
            shadowOf(link).allowCharacteristicNotification(it)
        }
        characteristics = service.characteristics.associateBy { it.uuid.toString() }
        // Made discoverable before the connected callback, so a service discovery started from
        // that callback finds it.
        shadowOf(link).addDiscoverableService(service)
        shadowOf(link).gattCallback.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    }
}

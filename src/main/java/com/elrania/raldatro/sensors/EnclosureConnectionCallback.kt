/*
 * Turns Android GATT callbacks for one enclosure connection into work on the connection's handler,
 * where that work drives setup, the operation queue and sensor delivery. After a connect it
 * discovers services and reads the info characteristic. It then checks identity and capabilities,
 * enqueues one notification subscription per supported stream, optionally reads the calibration
 * receipt, and finally publishes the device and queues a control write. Notifications are
 * timestamped on arrival, parsed on the handler, mapped to the local clock and passed to the GNSS
 * and IMU listeners. Every posted task is dropped once the connection is destroyed or no longer
 * accepts this instance's expected value with the host.
 */
package com.elrania.raldatro.sensors

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONObject

/**
 * Each override captures or copies what it needs on the Bluetooth thread and hands the rest to
 * run, so in this class enclosure state is touched only from the handler.
 */
@SuppressLint("MissingPermission")
internal class EnclosureConnectionCallback(
    private val enclosure: EnclosureConnection,
    private val expected: Int
) : BluetoothGattCallback() {
    /**
     * Older callback form: the value is taken from the characteristic and copied, and a null value
     * becomes an empty array, so read always receives a non-null array.
     */
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
        host: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) = read(host, characteristic, characteristic.value?.copyOf() ?: ByteArray(0), status)

    /**
     * The newer form supplies the value directly, but it is still copied so the posted handler
     * task works on its own array.
     */
    override fun onCharacteristicRead(
        host: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) = read(host, characteristic, value.copyOf(), status)

    /**
     * A posted task is skipped when the connection is destroyed or callbacks.accepts rejects this
     * expected value with this host. Any exception thrown by action becomes a lost connection,
     * using the exception message or a fallback text.
     */
    private fun run(host: BluetoothGatt, action: () -> Unit) {
        enclosure.handler.post {
            if (!enclosure.callbacks.accepts(expected, host) || enclosure.destroyed) return@post
            try { action() } catch (error: Exception) {
                enclosure.lost(error.message ?: "Bluetooth access became unavailable.")
            }
        }
    }

    /**
     * A failed status counts as a loss even when the new state is connected. Only a successful
     * connect requests high priority and starts discovery, and a refused discovery start is also
     * reported as lost.
     */
    override fun onConnectionStateChange(host: BluetoothGatt, status: Int, newState: Int) = run(host) {
        if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            enclosure.lost("Enclosure disconnected. Reconnecting…")
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            host.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
            if (!host.discoverServices()) enclosure.lost("Could not discover enclosure services.")
        }
    }

    /**
     * Setup continues only when discovery succeeded and the info characteristic exists. Its read
     * is queued, and the result comes back through read below.
     */
    override fun onServicesDiscovered(host: BluetoothGatt, status: Int) = run(host) {
        if (status != BluetoothGatt.GATT_SUCCESS ||
            enclosure.characteristic(EnclosureProtocol.INFO) == null
        ) return@run enclosure.lost("This device does not support the Raldatro protocol.")
        enclosure.enqueue(expected) {
            @Suppress("DEPRECATION") host.readCharacteristic(
                enclosure.characteristic(EnclosureProtocol.INFO)
            )
        }
    }

    /**
     * Descriptor writes issued by the subscription steps queued in read finish here, and the
     * status goes to complete with no further checks.
     */
    @Suppress("DEPRECATION")
    override fun onDescriptorWrite(host: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
        run(host) { enclosure.complete(status) }

    override fun onCharacteristicWrite(
        host: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        // The time is read before posting, so handler delay does not enter the clock exchange
        // timing.
        val received = SystemClock.elapsedRealtimeNanos()
        run(host) {
            if (characteristic.uuid.toString() == EnclosureProtocol.ACK_CLOCK) {
                // The pending token is taken and cleared together, so a second write callback
                // finds null and acknowledges nothing.
                val token = enclosure.activeClockWrite
                enclosure.activeClockWrite = null
                enclosure.clockTrace.record(
                    "write",
                    mapOf(
                        "token" to token,
                        "receivedNs" to received.toString(),
                        "status" to status,
                        "generation" to enclosure.generation
                    )
                )
                // exchanges.acknowledge gets the token, the arrival time and whether the write
                // succeeded. A non-null result is applied as a clock exchange.
                if (token != null) {
                    enclosure.exchanges.acknowledge(token, received, status == BluetoothGatt.GATT_SUCCESS)
                        ?.let(enclosure::applyClockExchange)
                }
            }
            // complete runs for every write callback, clock or not, after any acknowledgement has
            // been handled.
            enclosure.complete(status)
        }
    }

    override fun onCharacteristicChanged(host: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Arrival time is taken here on the Bluetooth thread, before posting, in both notification
        // forms.
        val received = SystemClock.elapsedRealtimeNanos()
        @Suppress("DEPRECATION")
        notification(host, characteristic.uuid.toString(), characteristic.value?.copyOf() ?: ByteArray(0), received)
    }

    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(
        host: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        val received = SystemClock.elapsedRealtimeNanos()
        notification(host, characteristic.uuid.toString(), value.copyOf(), received)
    }

    private fun notification(host: BluetoothGatt, uuid: String, bytes: ByteArray, received: Long) = run(host) {
            val device = enclosure.device ?: return@run
            val delivered = SystemClock.elapsedRealtimeNanos()
            // This measures handler queue delay. For example, received at 1_000_000_000 ns and
            // delivered at 1_002_500_000 ns gives 2.5 ms; a negative gap is clamped to 0.
            enclosure.lastCallbackQueueMs = (delivered - received).coerceAtLeast(0) / 1_000_000.0
            enclosure.maxCallbackQueueMs = maxOf(
                enclosure.maxCallbackQueueMs,
                enclosure.lastCallbackQueueMs
            )
            var forward = false
            // Parsing runs on the handler; the receive timestamp was already taken in the BLE callback.
            try { when (uuid) {
                // Fragments are reassembled, and accept returns null until a whole GNSS packet has
                // arrived, in which case nothing else happens.
                EnclosureProtocol.GNSS -> enclosure.fragments.accept(bytes, received)?.let {
                    val fix = EnclosureProtocol.fix(it)
                    val time = enclosure.clock.map(fix.tickUs, received) ?: return@run
                    // A GNSS sample is dropped when its mapped time is more than 500_000_000 ns
                    // (0.5 s) older than delivery or not later than the previous one, so listeners
                    // see strictly increasing times.
                    if (delivered - time > 500_000_000L || time <= enclosure.lastFixNanos) return@run
                    enclosure.lastFixNanos = time
                    // Listeners are called on a copy of the list, so a listener can add or remove
                    // listeners without disturbing this iteration.
                    enclosure.fixListeners.toList().forEach { listener ->
                        listener(fix, time, delivered)
                    }
                } ?: return@run
                EnclosureProtocol.IMU -> {
                    var sample = EnclosureProtocol.imu(
                        bytes,
                        device.accelerationScale,
                        device.rotationRateScale
                    )
                    // A packet version that differs from the device's throws and is handled by the
                    // catch below as an invalid packet.
                    require(sample.packetVersion == device.imuPacketVersion)
                    // accept gets the sequence and whether flag bit value 2 is set. Null drops the
                    // sample; otherwise the result is the number of missing sequences.
                    val missing = enclosure.sequences.accept(
                        sample.sequence,
                        sample.flags and 2 != 0
                    ) ?: return@run
                    // On a gap the missing count is added to the drops and the epoch is reset with
                    // the count as detail. The sequence is then fed again through the one-argument
                    // accept after the reset.
                    if (missing > 0) {
                        enclosure.droppedPackets += missing
                        enclosure.resetEpoch(
                            EnclosureResetReason.PACKET_LOSS,
                            missing.toString()
                        )
                        enclosure.sequences.accept(sample.sequence)
                    }
                    // Flag value 1 marks clipping and value 2 a firmware discontinuity. Flags 1 or
                    // 3 count a clipped sample and reset with SAMPLE_CLIPPED, while flags 2 resets
                    // with FIRMWARE_DISCONTINUITY; the time is mapped before the reset.
                    if (sample.flags and 3 != 0) {
                        if (sample.flags and 1 != 0) enclosure.clippedSamples += 1
                        val time = enclosure.clock.map(sample.tickUs, received)
                        enclosure.resetEpoch(
                            if (sample.flags and 1 != 0)
                                EnclosureResetReason.SAMPLE_CLIPPED
                            else EnclosureResetReason.FIRMWARE_DISCONTINUITY,
                            sample.flags.toString()
                        )
                        // A flagged sample still reaches IMU listeners, uncalibrated but carrying
                        // calibration metadata, unless its time could not be mapped. The 0.5 s
                        // staleness limit is not applied here, and the return below keeps it out
                        // of calibration and the clock trace.
                        time?.let {
                            enclosure.imuListeners.toList().forEach { deliver ->
                                deliver(
                                    sample.copy(
                                        calibration = enclosure
                                            .calibrationMetadata(device.rotationRateScale)
                                    ),
                                    it,
                                    delivered,
                                    enclosure.acquisitionId
                                )
                            }
                        }
                        return@run
                    }
                    // Version 2 samples must be calibrated before delivery. With temperature
                    // calibration 2, the thermal profile and receipt are also required, and any
                    // missing piece or a null result from apply drops the sample silently.
                    if (device.imuPacketVersion == 2) {
                        if (device.temperatureCalibration == 2) {
                            if (enclosure.thermal == null ||
                                enclosure.thermalReceipt == null) return@run
                        }
                        val calibration = enclosure.sensorCalibration ?: return@run
                        sample = calibration.apply(
                            sample,
                            device.rotationRateScale,
                            enclosure.thermal,
                            enclosure.thermalReceipt
                        ) ?: return@run
                    }
                    // This is the same 0.5 s staleness limit as for GNSS, but IMU samples have no
                    // ordering check.
                    val time = enclosure.clock.map(sample.tickUs, received) ?: return@run
                    if (delivered - time > 500_000_000L) return@run
                    enclosure.clockTrace.imu(
                        sample.sequence,
                        sample.tickUs,
                        received,
                        time,
                        delivered,
                        enclosure.clock.uncertaintyMs(received)
                    )
                    enclosure.imuListeners.toList().forEach { it(sample, time, delivered, enclosure.acquisitionId) }
                }
                EnclosureProtocol.STATUS -> {
                    // A status packet must be exactly 12 bytes with 3 and 1 in its first two
                    // bytes. The little-endian 32-bit counters at offsets 4 and 8 are read as
                    // unsigned, so FF FF FF FF gives 4294967295, not -1.
                    require(bytes.size == 12 && bytes[0].toInt() == 3 && bytes[1].toInt() == 1)
                    val values = ByteBuffer.wrap(bytes)
                        .order(ByteOrder.LITTLE_ENDIAN)
                    enclosure.firmwareDroppedSamples = values.getInt(4).toUInt().toLong()
                    // This overwrites the locally counted clipped samples with the firmware's
                    // total.
                    enclosure.clippedSamples = values.getInt(8).toUInt().toLong()
                }
                EnclosureProtocol.CALIBRATION -> {
                    require(device.imuPacketVersion == 2)
                    enclosure.sensorCalibration = EnclosureCalibration.parse(bytes)
                    enclosure.changed()
                }
                // Control and acknowledged-clock packets are not parsed here; they are forwarded
                // to exchanges after the when.
                EnclosureProtocol.CONTROL -> forward = true
                EnclosureProtocol.ACK_CLOCK -> forward = true
                EnclosureProtocol.THERMAL -> {
                    require(device.temperatureCalibration == 2)
                    val next = EnclosureThermal.parse(bytes)
                    // A thermal profile is accepted only when its revision and crc match the
                    // receipt read during setup. Any mismatch calls lost with a reconnect message
                    // instead of applying the profile.
                    if (next.revision == enclosure.thermalReceipt?.revision &&
                        next.crc == enclosure.thermalReceipt?.crc
                    ) {
                        enclosure.thermal = next
                        enclosure.changed()
                    } else enclosure.lost(
                        "Enclosure correction receipt changed; reconnecting to read the new profile."
                    )
                }
                else -> return@run
            }
            if (forward) {
                // The last argument tells exchanges whether the packet came on the
                // acknowledged-clock characteristic. A non-null result is applied as a clock
                // exchange.
                enclosure.exchanges.receive(
                    bytes,
                    received,
                    uuid == EnclosureProtocol.ACK_CLOCK
                )?.let(enclosure::applyClockExchange)
            }
        } catch (error: Exception) {
            // Exceptions thrown by listeners are caught here too, so they also count as one
            // dropped packet and reset the epoch with the uuid as detail.
            enclosure.droppedPackets += 1
            /* A malformed packet discards only that packet, never the connection. */
            enclosure.resetEpoch(EnclosureResetReason.INVALID_PACKET, uuid)
        }
    }

    @Suppress("DEPRECATION")
    private fun read(
        host: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        bytes: ByteArray,
        status: Int
    ) = run(host) {
        // The receipt parse needs expectedId, which setup assigns before queuing this read. A
        // failed status only completes the operation, but a parse error ends the connection.
        if (characteristic.uuid.toString() == EnclosureProtocol.RECEIPT) {
            if (status != BluetoothGatt.GATT_SUCCESS) return@run enclosure.complete(status)
            try {
                enclosure.thermalReceipt = EnclosureThermalReceipt.parse(
                    bytes,
                    checkNotNull(enclosure.expectedId) { "Missing enclosure identity" }
                )
                enclosure.complete(status)
            } catch (error: Exception) {
                enclosure.lost(
                    "The enclosure calibration receipt is invalid. Measurements cannot be qualified."
                )
            }
            return@run
        }
        // Reads of any characteristic other than info and receipt just complete with their status.
        if (characteristic.uuid.toString() != EnclosureProtocol.INFO) return@run enclosure.complete(status)
        if (status != BluetoothGatt.GATT_SUCCESS) return@run enclosure.complete(status)
        try {
            val next = EnclosureDevice.parse(bytes)
            // A device id differing from the remembered one aborts setup through the catch below,
            // which also disables the enclosure.
            if (enclosure.expectedId != null && enclosure.expectedId != next.deviceId) {
                throw IllegalStateException(
                    "The remembered enclosure identity changed. Find and connect it again."
                )
            }
            val ack = enclosure.characteristic(EnclosureProtocol.ACK_CLOCK)
            val required = BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY
            // Both the write and notify bits must be set; for example, a characteristic with only
            // PROPERTY_WRITE fails the mask comparison. A CCC descriptor must also be present.
            val acknowledgedClock = ack != null &&
                    ack.properties and required == required &&
                    ack.getDescriptor(UUID.fromString(EnclosureConnection.CCC)) != null
            // IMU, status and control are always subscribed. The others depend on device capabilities.
            // Every entry needs a 0x2902 descriptor, or setup fails before any subscription is
            // queued.
            val ids = listOf(
                EnclosureProtocol.IMU,
                EnclosureProtocol.STATUS,
                EnclosureProtocol.CONTROL
            ) +
                    (if (next.gnss) listOf(EnclosureProtocol.GNSS) else emptyList()) +
                    (if (acknowledgedClock) listOf(EnclosureProtocol.ACK_CLOCK) else emptyList()) +
                    (if (next.imuPacketVersion == 2
                        ) listOf(EnclosureProtocol.CALIBRATION) else emptyList()) +
                    (if (next.temperatureCalibration == 2
                        ) listOf(EnclosureProtocol.THERMAL) else emptyList())
            check(ids.all {
                enclosure.characteristic(it)
                    ?.getDescriptor(UUID.fromString(EnclosureConnection.CCC)) != null
            }) { "Required enclosure measurements are unavailable." }
            // The info read is completed only after every check passes. The steps below are
            // enqueued, so they run later in queue order: subscriptions, then the optional receipt
            // read, then the final block.
            enclosure.complete(status)
            ids.forEach { id ->
                enclosure.enqueue(expected) {
                    // This runs when dequeued. It returns false if enabling notifications is
                    // refused, otherwise the writeDescriptor result, and the write completes in
                    // onDescriptorWrite.
                    val ch = checkNotNull(enclosure.characteristic(id))
                    val descriptor = ch.getDescriptor(UUID.fromString(EnclosureConnection.CCC))
                    @Suppress("DEPRECATION")
                    if (!host.setCharacteristicNotification(ch, true)) false
                    else {
                        @Suppress("DEPRECATION") descriptor.value =
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        @Suppress("DEPRECATION") host.writeDescriptor(descriptor)
                    }
                }
            }
            if (next.temperatureCalibration == 2) {
                check(
                    enclosure.characteristic(EnclosureProtocol.RECEIPT) != null
                ) { "Enclosure calibration receipt is unavailable" }
                // Assigned now, before the queued receipt read runs, because the receipt parse in
                // read requires it.
                enclosure.expectedId = next.deviceId
                enclosure.enqueue(expected) {
                    @Suppress("DEPRECATION")
                    host.readCharacteristic(
                        enclosure.characteristic(EnclosureProtocol.RECEIPT)
                    )
                }
            }
            // Device state is published only here, after all subscriptions and any receipt read,
            // so notifications before this point see the previous device value.
            enclosure.enqueue(expected) {
                enclosure.device = next
                enclosure.savedDevice = next
                enclosure.expectedId = next.deviceId
                enclosure.resetEpoch(EnclosureResetReason.CONNECTED)
                enclosure.retry = 0
                enclosure.phase = "connected"
                enclosure.error = null
                enclosure.acknowledgedClock = acknowledgedClock
                enclosure.clock.configureResolutionUs(next.timestampResolutionUs)
                enclosure.clockTrace.record(
                    "connected",
                    mapOf(
                        "deviceId" to next.deviceId,
                        "bootId" to next.bootId,
                        "firmware" to next.firmwareVersion,
                        "generation" to enclosure.generation
                    )
                )
                // The address, id and device JSON are stored under keys prefixed by scope.
                enclosure.preferences.edit()
                    .putString(enclosure.scope + ":address", enclosure.address)
                    .putString(enclosure.scope + ":id", enclosure.expectedId)
                    .putString(enclosure.scope + ":device", JSONObject(next.map()).toString())
                    .apply()
                enclosure.syncCadence.reset()
                enclosure.handler.post(enclosure.syncTask)
                enclosure.handler.post(enclosure.restTask)
                enclosure.changed()
                // The nested run posts a new handler task, so it runs after this block has
                // returned true and again checks accepts and destroyed. It reports success through
                // complete, then queues a control write of [1, 1] when streaming or [1, 0]
                // otherwise.
                run(host) {
                    enclosure.complete(BluetoothGatt.GATT_SUCCESS)
                    enclosure.enqueue(expected) {
                        enclosure.writeControl(
                            byteArrayOf(
                                1,
                                if (enclosure.streaming) 1 else 0
                            )
                        )
                    }
                }
                true
            }
        } catch (error: Exception) {
            // Any setup failure, including identity and capability checks, disables the enclosure
            // before reporting the loss.
            enclosure.enabled = false
            enclosure.lost(error.message ?: "Unsupported enclosure firmware.")
        }
    }
}

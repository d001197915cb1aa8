/*
 * Keeps one Bluetooth LE link to an enclosure for the currently bound scope, from user-driven
 * discovery through reconnection, GATT setup, control writes and clock synchronisation, and
 * reports the result as plain maps for the UI. A saved address is not dialled directly: it is
 * first found again by a service-filtered scan, then connected. Every GATT operation goes through
 * one queue that runs a single operation at a time, and `complete` releases the next one. Scan and
 * GATT callbacks are posted onto `handler` and dropped when their captured generation no longer
 * matches, so a closed link cannot change state. Call `bind` before `connect`; `destroy` ends
 * everything.
 */
package com.elrania.raldatro.sensors

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * All mutable state below is read and written on `handler`'s thread, since every Bluetooth
 * callback is posted there first; `onChanged` runs after the registered state listeners on each
 * change.
 */
internal class EnclosureConnection(
    private val context: Context,
    internal val handler: Handler,
    private val onChanged: () -> Unit
) {
    /**
     * Keys are prefixed with the scope, as "<scope>:address", ":id", ":device" and ":enabled", so
     * each scope keeps its own saved enclosure.
     */
    internal val preferences =
        context.getSharedPreferences("raldatro-enclosures-v1", Context.MODE_PRIVATE)
    internal val clockTrace = EnclosureClockTrace(context)
    /**
     * An empty scope means nothing is bound: `connect` refuses, and `bind` does not
     * auto-reconnect.
     */
    internal var scope = ""
    internal var address: String? = null
    internal var expectedId: String? = null
    /**
     * Auto-reconnect switch, persisted per scope; only a manual `disconnect` turns it off, and
     * `connect` turns it back on.
     */
    internal var enabled = true
    /**
     * `reconnect` and the backoff in `lost` proceed only while either this or `continuation` is
     * true.
     */
    private var foreground = true
    private var continuation = false
    internal var savedDevice: EnclosureDevice? = null
    /**
     * Holds the live GATT as its host; each connection attempt captures `generation` so that late
     * callbacks and timeouts can be compared against it.
     */
    internal val callbacks = EnclosureCallbacks<BluetoothGatt>()
    /**
     * Tracks the scan that `reconnect` uses to find the saved address again.
     */
    private val discoveryCallbacks = EnclosureCallbacks<ScanCallback>()
    /**
     * Tracks the user-started discovery scan whose results fill `found`.
     */
    private val scanCallbacks = EnclosureCallbacks<ScanCallback>()
    internal var error: String? = null
    internal var phase = "disconnected"
    var device: EnclosureDevice? = null
        internal set
    private var scanning = false
    /**
     * Discovery results keyed by address, capped at 40 entries by the scan callback; insertion
     * order is kept, so `snapshot` lists devices in the order they were first seen.
     */
    private val found = LinkedHashMap<String, Map<String, Any>>()
    private var motionActive = false
    private var locationActive = false
    internal var streaming = false
    /**
     * Last clock token sent; `synchronize` advances it modulo 65536.
     */
    private var token = 0
    /**
     * Exponent for reconnect backoff; `lost` increments it and `connect` resets it.
     */
    internal var retry = 0
    /**
     * Pending GATT operations; each lambda starts one operation and returns whether it started.
     * The queue holds at most 32 entries.
     */
    private val operations = ArrayDeque<() -> Boolean>()
    /**
     * True from the moment `pump` starts an operation until `complete` is called for it.
     */
    private var operating = false
    internal var acknowledgedClock = false
    internal var activeClockWrite: Int? = null
    internal var lastFixNanos = 0L
    /**
     * Receives whether the phone has a gyroscope, or null when no SensorManager is available.
     */
    private val restEvidence = EnclosureRestEvidence(
        (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.let { hasPhoneGyroscope(it) }
    )
    internal var sensorCalibration: EnclosureCalibration? = null
    internal var thermal: EnclosureThermal? = null
    internal var thermalReceipt: EnclosureThermalReceipt? = null
    /**
     * Grant value from the last lease write, so a single write also goes out when the grant is
     * withdrawn.
     */
    private var restGranted = false
    /**
     * Re-arms itself every 500 ms from `updateRestLease` while the stream conditions hold.
     */
    internal val restTask = Runnable { updateRestLease() }
    internal val exchanges = EnclosureClockExchanges()
    internal val syncCadence = EnclosureSyncCadence()
    private var receiverRegistered = false
    internal var lastCallbackQueueMs = 0.0
    internal var maxCallbackQueueMs = 0.0
    private var lastRoundTripMs: Double? = null
    private var acceptedExchanges = 0
    private var probeWriteWithoutResponse = false
    private var acknowledgedExchanges = 0
    private var lastAcknowledgementRoundTripMs: Double? = null
    private var lastAcknowledgementProcessingMs: Double? = null
    private var lastAcknowledgementPathMs: Double? = null
    internal val fragments = EnclosureProtocol.Fragments()
    internal val sequences = EnclosureProtocol.Sequences()
    /**
     * On each acquisition reset, packet reassembly and sequence tracking are cleared so that no
     * data from before the reset is stitched onto data after it.
     */
    private val acquisition = EnclosureAcquisition { event ->
        sequences.clear()
        fragments.clear()
        clockTrace.record("acquisition_reset", event)
    }
    /**
     * Clock fitting runs on this single daemon thread. The second executor handed to the learner
     * runs its tasks on `handler`.
     */
    private val clockFitExecutor = Executors.newSingleThreadExecutor {
        Thread(it, "raldatro-clock-fit").apply { isDaemon = true }
    }
    /**
     * This counter and the two below are zeroed by `bind` and by `connect` to a different address,
     * but not by a plain reconnect.
     */
    var droppedPackets = 0L
        internal set
    var firmwareDroppedSamples = 0L
        internal set
    var clippedSamples = 0L
        internal set
    val clock = EnclosureClock(
        EnclosureClockLearning(
            clockFitExecutor,
            Executor { handler.post(it) }
        )
    )
    /**
     * Listeners are linked sets, so each one is registered at most once and is called in
     * registration order.
     */
    val stateListeners = linkedSetOf<() -> Unit>()
    val imuListeners =
        linkedSetOf<(EnclosureProtocol.Imu, Long, Long, String) -> Unit>()
    val fixListeners = linkedSetOf<(EnclosureProtocol.Fix, Long, Long) -> Unit>()

    /**
     * Reacts to adapter power changes on `handler`: a revoked permission or an adapter switched
     * off drops any active or resolving link, and an adapter that is on resumes reconnection when
     * enabled and idle.
     */
    private val bluetoothState = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            handler.post {
                if (destroyed) return@post
                when {
                    !permitted() -> {
                        if (gatt != null || resolving != null)
                            lost("Allow Nearby devices access to reconnect the enclosure.")
                    }
                    adapter?.isEnabled == true && enabled && gatt == null ->
                        reconnect()
                    adapter?.isEnabled != true && (gatt != null || resolving != null) ->
                        lost("Bluetooth is off. Reconnecting when it is enabled.")
                }
            }
        }
    }

    /**
     * Registers early so adapter changes are seen even before the first `bind`.
     */
    init {
        ensureReceiver()
    }

    private val adapter get() =
        context.getSystemService(BluetoothManager::class.java)?.adapter

    private fun ensureReceiver() {
        if (receiverRegistered) return
        // Records success only when registration did not throw, so later calls to `ensureReceiver`
        // try again after a failure.
        receiverRegistered = runCatching {
            ContextCompat.registerReceiver(
                context,
                bluetoothState,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED
            )
        }.isSuccess
    }
    /**
     * The user scan stops after 20 s, the reconnect scan after 6 s, and a queued GATT operation
     * times out after 8 s; the last two treat the link as lost.
     */
    private val scanTimeout = Runnable { stopScan() }
    private val reconnectTask = Runnable { reconnect() }
    private val discoveryTimeout = Runnable { lost("The enclosure is not nearby. Reconnecting…") }
    private val operationTimeout = Runnable { lost("The enclosure did not answer a Bluetooth operation.") }
    internal val syncTask = Runnable { synchronize() }
    private var scanHost: BluetoothLeScanner? = null

    /**
     * Non-null while a GATT connection exists; `resolving` is non-null while the reconnect scan
     * runs.
     */
    private val gatt get() = callbacks.host
    private val resolving get() = discoveryCallbacks.host

    internal val generation get() = callbacks.generation

    /**
     * Returns null without a sensor calibration. The thermal variant is used only when the device
     * reports temperature calibration 2 and both a reading and its receipt exist; because `+` on
     * maps lets the right side win, its "version" and "thermal" entries replace any same keys from
     * the base metadata.
     */
    internal fun calibrationMetadata(rotationScale: Double): Map<String, Any?>? {
        val calibration = sensorCalibration ?: return null
        val current = device
        val reading = thermal
        val receipt = thermalReceipt
        return if (current?.temperatureCalibration == 2 && reading != null && receipt != null) {
            calibration.metadata(rotationScale) + mapOf(
                "version" to "device-rest-v2",
                "thermal" to reading.metadata(receipt)
            )
        } else {
            calibration.metadata(rotationScale)
        }
    }

    val acquisitionId get() = acquisition.id

    private fun callback(expected: Int): BluetoothGattCallback =
        EnclosureConnectionCallback(this, expected)

    /**
     * Before Android 12 no runtime check is made; from Android 12 on, both the connect and scan
     * permissions must be granted.
     */
    fun permitted() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || listOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        ).all {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Builds the UI state. "synchronized" requires a known clock uncertainty of at most 10 ms, so
     * a null uncertainty counts as not synchronised, and calibration metadata appears only for IMU
     * packet version 2.
     */
    fun snapshot(): Map<String, Any?> {
        val current = device
        val saved = savedDevice
        val acquisitionState = acquisition.snapshot()
        val resolved = found.values.toList()
        val readiness = preparation()
        val calibration = device?.takeIf { it.imuPacketVersion == 2 }
            ?.let { calibrationMetadata(it.rotationRateScale) }
        val synchronization = clock.uncertaintyMs(SystemClock.elapsedRealtimeNanos())
        val synchronized = synchronization != null && synchronization <= 10.0
        val learning = clock.learningSnapshot(SystemClock.elapsedRealtimeNanos())
        return mapOf(
            "state" to phase,
            "device" to current?.map(),
            "savedDevice" to saved?.map(),
            "address" to address,
            "acquisition" to acquisitionState,
            "scanning" to scanning,
            "devices" to resolved,
            "error" to error,
            "autoReconnect" to enabled,
            "preparation" to readiness,
            "sensorCalibration" to calibration,
            "synchronized" to synchronized,
            "clockTiming" to mapOf(
                "acceptedExchanges" to acceptedExchanges,
                "roundTripMs" to lastRoundTripMs,
                "callbackQueueMs" to lastCallbackQueueMs,
                "maxCallbackQueueMs" to maxCallbackQueueMs,
                "probeWriteWithoutResponse" to probeWriteWithoutResponse,
                "acknowledgedClock" to acknowledgedClock,
                "acknowledgedExchanges" to acknowledgedExchanges,
                "acknowledgementRoundTripMs" to lastAcknowledgementRoundTripMs,
                "timestampResolutionUs" to current?.timestampResolutionUs,
                "acknowledgementProcessingMs" to lastAcknowledgementProcessingMs,
                "acknowledgementPathMs" to lastAcknowledgementPathMs,
                "learning" to learning
            )
        )
    }

    /**
     * The device id falls back to the expected id from preferences, then to "unknown". Rest
     * evidence is sampled at elapsed-realtime milliseconds.
     */
    fun diagnostics(): Map<String, Any?> {
        val current = device
        val synchronization = clock.uncertaintyMs(SystemClock.elapsedRealtimeNanos())
        return mapOf(
            "version" to "raldatro-ble-v1",
            "deviceId" to (current?.deviceId ?: expectedId ?: "unknown"),
            "bootId" to (current?.bootId ?: "disconnected"),
            "acquisitionId" to acquisitionId,
            "connected" to (device != null),
            "synchronized" to (synchronization != null && synchronization <= 10.0),
            "clockUncertaintyMs" to clock.uncertaintyMs(SystemClock.elapsedRealtimeNanos()),
            "droppedPackets" to droppedPackets,
            "firmwareDroppedSamples" to firmwareDroppedSamples,
            "clippedSamples" to clippedSamples,
            "acquisition" to acquisition.snapshot(),
            "rest" to restEvidence.snapshot(SystemClock.elapsedRealtimeNanos() / 1e6),
            "sensorCalibration" to device?.takeIf { it.imuPacketVersion == 2 }
                ?.let { calibrationMetadata(it.rotationRateScale) }
        )
    }

    /**
     * Picks the first blocker in two stages. First: connection, then active streams, then thermal
     * status when temperature calibration is 2. Only if none applies does the second stage check
     * IMU v2 calibration, then the clock. Example: connected, streaming, thermal "valid",
     * calibration ready, uncertainty 12 ms gives blocker "clock"; at 9 ms it is ready.
     */
    fun preparation(): Map<String, Any?> {
        val now = SystemClock.elapsedRealtimeNanos()
        val elapsed = now / 1e6
        val calibration = sensorCalibration
        val currentDevice = device
        val blocker = when {
            currentDevice == null -> "connection" to "Waiting for enclosure connection"
            !motionActive || !streaming -> "sensors" to "Open Record to prepare the enclosure"
            // Any thermal status other than "valid", including null, blocks here before the
            // calibration checks are reached.
            currentDevice.temperatureCalibration == 2 -> when (thermal?.temperatureStatus) {
                "valid" -> null
                "invalid_model" -> "temperature_model" to "Enclosure calibration model is invalid"
                "out_of_hardware_range" -> "temperature_hardware_range" to "Enclosure temperature is outside the sensor operating range"
                "stale" -> "temperature_stale" to "Enclosure temperature readings stopped; measurements are still being retained"
                "missing" -> "temperature_missing" to "Waiting for enclosure temperature readings"
                else -> "temperature_status" to "Reading enclosure correction status"
            }
            else -> null
        } ?: when {
            // The branches are tested in order, so the first match wins. For example, flags 14
            // with no rest blocker yields the legacy-temperature blocker rather than
            // "gyro_calibrating", and flags 6 yields "temperature" because the 8 bit is clear.
            currentDevice?.imuPacketVersion == 2 && calibration?.ready != true -> when {
                calibration != null && (calibration.flags and 8) == 0 ->
                    "temperature" to "Waiting for enclosure temperature readings"
                // Both calls use the same `elapsed`, so the blocker and its message come from one
                // moment.
                restEvidence.blocker(elapsed) != null ->
                    restEvidence.blocker(elapsed)!! to restEvidence.message(elapsed)!!
                calibration != null && (calibration.flags and 4) != 0 ->
                    "legacy_temperature_unqualified" to
                        "Older enclosure firmware cannot qualify this temperature; update its compensation policy"
                calibration != null && (calibration.flags and 2) != 0 ->
                    "gyro_calibrating" to "Calibrating enclosure gyro · keep it still"
                else -> "gyro_stillness" to
                    "Waiting for steady enclosure motion to calibrate the gyro"
            }
            clock.uncertaintyMs(now)?.let { it <= 10.0 } != true ->
                "clock" to "Synchronizing enclosure timing"
            else -> null
        }
        return mapOf(
            "ready" to (blocker == null),
            "blocker" to blocker?.first,
            "message" to blocker?.second,
            "rest" to restEvidence.snapshot(elapsed),
            "thermal" to thermalReceipt?.let { receipt -> thermal?.metadata(receipt) }
        )
    }

    /**
     * Passes a location fix, with times in milliseconds, to the rest evidence that later decides
     * whether the lease is granted.
     */
    fun offerRestFix(
        measuredMs: Double,
        receivedMs: Double,
        speed: Double?,
        speedAccuracy: Double?,
        accuracy: Double?,
        latitude: Double? = null,
        longitude: Double? = null
    ) {
        restEvidence.observe(
            measuredMs,
            receivedMs,
            speed,
            speedAccuracy,
            accuracy,
            latitude,
            longitude
        )
    }

    /**
     * Clears any pending run first so the loop never doubles up. It stops without rescheduling
     * unless the device uses IMU packet v2 with motion streaming, and `setStreaming` or
     * `updateStreaming` restarts it. The lease write goes out only when the queue is empty, and
     * `restGranted` is updated only when that write is queued.
     */
    private fun updateRestLease() {
        handler.removeCallbacks(restTask)
        val current = device ?: return
        if (current.imuPacketVersion != 2 || !motionActive || !streaming) return
        val grant = restEvidence.ready(SystemClock.elapsedRealtimeNanos() / 1e6)
        if (operations.isEmpty() && (grant || restGranted)) {
            command(byteArrayOf())
            restGranted = grant
        }
        changed()
        handler.postDelayed(restTask, 500)
    }

    /**
     * Does nothing for the same scope. The non-manual disconnect keeps the stored enabled flag.
     * The saved device is kept only if it parses and its id matches the stored id; a missing entry
     * throws inside `runCatching` and gives null.
     */
    fun bind(next: String) {
        if (scope == next) return
        disconnect(manual = false)
        scope = next
        found.clear()
        droppedPackets = 0
        firmwareDroppedSamples = 0
        clippedSamples = 0
        acquisition.clearDiagnostics()
        address = preferences.getString("${scope}:address", null)
        expectedId = preferences.getString("${scope}:id", null)
        savedDevice = runCatching {
            EnclosureDevice.parse(
                preferences.getString("${scope}:device", null)!!.toByteArray()
            )
        }.getOrNull()?.takeIf { it.deviceId == expectedId }
        enabled = preferences.getBoolean("${scope}:enabled", true)
        if (enabled && scope.isNotEmpty() && permitted() && foreground) reconnect()
        changed()
    }

    /**
     * Going to the background always stops the user scan; without continuation it also closes the
     * link. Returning to the foreground reconnects only when enabled and neither a device nor a
     * GATT exists.
     */
    fun setForeground(value: Boolean, continuation: Boolean = false) {
        ensureReceiver()
        foreground = value
        this.continuation = continuation
        if (!value) {
            stopScan()
            if (!continuation) {
                close("background")
                phase = "disconnected"; device = null; changed()
            }
        } else if (enabled && device == null && gatt == null) reconnect()
    }

    /**
     * Ending continuation while in the background closes any live link or reconnect scan; in the
     * foreground it changes nothing else.
     */
    fun setContinuation(value: Boolean) {
        continuation = value
        if (!foreground && !value && (gatt != null || resolving != null)) {
            close("continuation_ended")
            device = null
            phase = "disconnected"
            changed()
        }
    }

    @SuppressLint("MissingPermission")
    private fun scanner(generation: Int) = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post {
                if (!scanCallbacks.accepts(generation, this) || destroyed) {
                    return@post
                }
                if (!permitted()) {
                    stopScan()
                    error = "Allow Nearby devices access to find an enclosure."
                    changed()
                    return@post
                }
                // Beyond 40 devices new addresses are dropped, but already listed ones still
                // update their name and RSSI.
                if (found.size >= 40 && !found.containsKey(result.device.address)) {
                    return@post
                }
                found[result.device.address] = mapOf(
                    "address" to result.device.address,
                    "name" to (result.scanRecord?.deviceName ?: "Raldatro device"),
                    "rssi" to result.rssi
                )
                changed()
            }
        }

        override fun onScanFailed(errorCode: Int) {
            handler.post {
                if (!scanCallbacks.accepts(generation, this) || destroyed) return@post
                stopScan()
                error = "Bluetooth discovery failed ($errorCode)."
                changed()
            }
        }
    }

    /**
     * Throws IllegalStateException from the `check` calls when destroyed, not permitted, in the
     * background or with the adapter off. Any failure after setup is cleaned up, reported in
     * `error`, and then rethrown to the caller.
     */
    @SuppressLint("MissingPermission")
    fun scan() {
        check(!destroyed) { "Bluetooth discovery is unavailable." }
        ensureReceiver()
        check(foreground && permitted()) {
            "Allow Nearby devices access to find an enclosure."
        }
        check(adapter?.isEnabled == true) { "Turn on Bluetooth to connect your enclosure." }
        stopScan()
        found.clear()
        error = null
        try {
            val target = checkNotNull(adapter?.bluetoothLeScanner) {
                "Bluetooth discovery is unavailable."
            }
            val callback = scanner(scanCallbacks.generation)
            scanHost = target
            scanCallbacks.attach(callback)
            scanning = true
            target.startScan(
                listOf(
                    ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid(UUID.fromString(EnclosureProtocol.SERVICE)))
                        .build()
                ),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback
            )
            handler.postDelayed(scanTimeout, 20_000)
            changed()
        } catch (failure: Exception) {
            stopScan()
            error = failure.message ?: "Could not find the enclosure."
            changed()
            throw failure
        }
    }

    /**
     * Invalidates the callback before stopping the platform scan, so results already posted are
     * rejected; a failing `stopScan` is ignored.
     */
    @SuppressLint("MissingPermission")
    fun stopScan() {
        val callback = scanCallbacks.invalidate()
        val target = scanHost
        scanHost = null
        handler.removeCallbacks(scanTimeout)
        scanning = false
        callback?.let { scanner -> runCatching { target?.stopScan(scanner) } }
        changed()
    }

    /**
     * The address must have been seen in discovery or be the saved one. Reconnecting to the same
     * address keeps the expected id, the saved device and the counters, while a new address clears
     * them. Enabling is persisted before the reconnect starts.
     */
    fun connect(nextAddress: String) {
        ensureReceiver()
        check(scope.isNotEmpty()) { "Choose a car before connecting an enclosure." }
        check(permitted() && foreground) {
            "Allow Nearby devices access and open Raldatro to connect."
        }
        check(found.containsKey(nextAddress) || nextAddress == address) {
            "Find this enclosure before connecting."
        }
        val same = nextAddress == address
        stopScan()
        close("connect_requested")
        device = null
        address = nextAddress
        if (!same) {
            expectedId = null
            savedDevice = null
            droppedPackets = 0
            firmwareDroppedSamples = 0
            clippedSamples = 0
            acquisition.clearDiagnostics()
        }
        enabled = true
        retry = 0
        preferences.edit().putBoolean("${scope}:enabled", true).apply()
        reconnect()
    }

    /**
     * A manual call persists auto-reconnect as off; the non-manual form used by `bind` and
     * `destroy` leaves the preference unchanged.
     */
    fun disconnect(manual: Boolean = true) {
        if (manual) {
            enabled = false
            preferences.edit().putBoolean("${scope}:enabled", false).apply()
        }
        stopScan()
        close(if (manual) "manual_disconnect" else "disconnect")
        device = null
        phase = "disconnected"
        changed()
    }

    /**
     * If location already keeps the stream on, turning motion on does not change `streaming`, so
     * `updateStreaming` would not start the rest loop; it is posted here instead.
     */
    fun setStreaming(value: Boolean) {
        val motionJoinsStream = value && !motionActive && streaming
        motionActive = value
        updateStreaming()
        if (motionJoinsStream && device != null) {
            handler.removeCallbacks(restTask)
            handler.post(restTask)
        }
    }

    fun setLocationActive(value: Boolean) {
        locationActive = value
        updateStreaming()
    }

    /**
     * The stream runs while motion or location is active, and the work below happens only on
     * transitions. Starting resets the acquisition epoch, writes the stream command, restarts
     * clock sync with a fresh cadence and restarts the rest loop. Stopping discards rest evidence
     * and the grant.
     */
    private fun updateStreaming() {
        val next = motionActive || locationActive
        if (next == streaming) return
        streaming = next
        if (next) resetEpoch(EnclosureResetReason.STREAM_STARTED)
        if (device != null) command(byteArrayOf(1, if (next) 1 else 0))
        if (next && device != null) {
            syncCadence.reset()
            handler.removeCallbacks(syncTask)
            handler.post(syncTask)
        }
        handler.removeCallbacks(restTask)
        if (next && device != null) handler.post(restTask)
        if (!next) {
            restEvidence.clear()
            restGranted = false
        }
    }

    internal fun resetEpoch(reason: EnclosureResetReason, detail: String? = null) {
        acquisition.reset(reason, SystemClock.elapsedRealtimeNanos(), detail)
    }

    @SuppressLint("MissingPermission")
    private fun close(detail: String) {
        stopResolving()
        val old = callbacks.invalidate()
        handler.removeCallbacks(reconnectTask)
        handler.removeCallbacks(operationTimeout)
        handler.removeCallbacks(syncTask)
        operations.clear()
        operating = false
        exchanges.clear()
        activeClockWrite = null
        lastFixNanos = 0L
        clock.reset()
        resetEpoch(EnclosureResetReason.CONNECTION_CLOSED, detail)
        handler.removeCallbacks(restTask)
        restEvidence.clear()
        restGranted = false
        sensorCalibration = null
        thermal = null
        thermalReceipt = null
        syncCadence.reset()
        lastCallbackQueueMs = 0.0
        maxCallbackQueueMs = 0.0
        lastRoundTripMs = null
        acceptedExchanges = 0
        probeWriteWithoutResponse = false
        acknowledgedClock = false
        lastAcknowledgementRoundTripMs = null
        acknowledgedExchanges = 0
        lastAcknowledgementProcessingMs = null
        lastAcknowledgementPathMs = null
        runCatching {
            old?.disconnect()
            old?.close()
        }
    }

    /**
     * Closes the link and sets the phase to "reconnecting" only when auto-reconnect is on; a retry
     * is scheduled only while in the foreground or in continuation.
     */
    internal fun lost(message: String) {
        close("connection_lost")
        device = null
        error = message
        phase = if (enabled) "reconnecting" else "disconnected"
        changed()
        // Exponential backoff, capped at 15 seconds.
        if (enabled && (foreground || continuation))
            // `retry++` uses the old value: attempts wait 1 s, 2 s, 4 s and 8 s, then 16 s capped
            // to 15 s, and from the fifth attempt on the exponent stays at 4, so the wait stays at
            // 15 s.
            handler.postDelayed(reconnectTask, minOf(15_000L, 1_000L shl retry++.coerceAtMost(4)))
    }

    @SuppressLint("MissingPermission")
    private fun reconnect() {
        val target = address ?: return
        if (!enabled || (!foreground && !continuation) || !permitted() || gatt != null || resolving != null) return
        if (adapter?.isEnabled != true) {
            error = "Turn on Bluetooth to reconnect your enclosure."
            phase = "disconnected"
            changed()
            return
        }
        phase = "connecting"
        error = null
        changed()
        // Both generations are captured so that results arriving after `close` or after the scan
        // is stopped are ignored.
        val currentGeneration = generation
        val scanGeneration = discoveryCallbacks.generation
        val resolver = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                handler.post {
                    if (!discoveryCallbacks.accepts(
                            scanGeneration,
                            this
                        ) || generation != currentGeneration || destroyed
                    ) {
                        return@post
                    }
                    try {
                        if (!permitted()) {
                            lost("Allow Nearby devices access to reconnect the enclosure.")
                            return@post
                        }
                        // Other enclosures advertising the service are skipped, and the scan keeps
                        // running until a match or the timeout.
                        if (result.device.address != target) return@post
                        // Stops the scan and its timeout before connecting, so a second result
                        // cannot start a second GATT.
                        stopResolving()
                        connectResolved(result.device, currentGeneration)
                    } catch (failure: Exception) {
                        lost(failure.message ?: "Could not find the enclosure.")
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                handler.post {
                    if (!discoveryCallbacks.accepts(
                            scanGeneration,
                            this
                        ) || generation != currentGeneration || destroyed
                    ) {
                        return@post
                    }
                    lost("Enclosure discovery failed ($errorCode).")
                }
            }
        }
        try {
            discoveryCallbacks.attach(resolver)
            checkNotNull(adapter?.bluetoothLeScanner) { "Bluetooth discovery is unavailable." }.startScan(
                listOf(
                    ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid(UUID.fromString(EnclosureProtocol.SERVICE)))
                        .build()
                ),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                resolver
            )
            handler.postDelayed(discoveryTimeout, 6_000)
        } catch (failure: Exception) {
            lost(failure.message ?: "Could not find the enclosure.")
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopResolving() {
        val current = discoveryCallbacks.invalidate()
        handler.removeCallbacks(discoveryTimeout)
        current?.let { callback -> runCatching { adapter?.bluetoothLeScanner?.stopScan(callback) } }
    }

    /**
     * Connects without auto-connect over LE. After 15 s the attempt counts as lost if the same
     * generation still has no device; a newer generation makes this check a no-op.
     */
    @SuppressLint("MissingPermission")
    private fun connectResolved(target: BluetoothDevice, currentGeneration: Int) {
        try {
            callbacks.attach(
                target.connectGatt(context, false, callback(currentGeneration), BluetoothDevice.TRANSPORT_LE)
            )
            handler.postDelayed({
                if (generation == currentGeneration && device == null)
                    lost("The enclosure connection timed out.")
            }, 15_000)
        } catch (failure: Exception) {
            lost(failure.message ?: "Could not connect to the enclosure.")
        }
    }

    /**
     * Operations for a stale generation, a missing GATT or a destroyed instance are silently
     * dropped. A 33rd pending entry drops the link, which also empties the queue.
     */
    internal fun enqueue(expected: Int = generation, operation: () -> Boolean) {
        if (generation != expected || gatt == null || destroyed) return
        if (operations.size >= 32) return lost("Bluetooth operation queue overflow.")
        operations.add(operation)
        pump()
    }

    /**
     * Starts only the head operation and arms the 8 s timeout. An operation that returns false or
     * throws drops the link; otherwise the next one waits for `complete`.
     */
    private fun pump() {
        if (operating || operations.isEmpty() || gatt == null) return
        operating = true
        handler.postDelayed(operationTimeout, 8_000)
        if (runCatching { operations.removeFirst().invoke() }.getOrDefault(false).not())
            lost("Bluetooth operation could not start.")
    }

    /**
     * Expected to be called once per started operation. Any status other than success drops the
     * link rather than skipping to the next operation.
     */
    internal fun complete(status: Int) {
        handler.removeCallbacks(operationTimeout)
        operating = false
        if (status != BluetoothGatt.GATT_SUCCESS) lost("Bluetooth operation failed ($status).")
        else pump()
    }

    /**
     * Null when there is no GATT, or the service or characteristic is absent.
     */
    @SuppressLint("MissingPermission")
    internal fun characteristic(uuid: String) =
        gatt?.getService(UUID.fromString(EnclosureProtocol.SERVICE))
            ?.getCharacteristic(UUID.fromString(uuid))

    /**
     * Clock probes go to the ACK_CLOCK characteristic once acknowledged clocking is on, and to
     * CONTROL otherwise. Only unacknowledged probes use write-without-response, and only if the
     * characteristic supports it. Android 13+ uses the call that returns a status code; older
     * releases set the value and type on the characteristic first.
     */
    @SuppressLint("MissingPermission")
    internal fun writeControl(bytes: ByteArray, clockProbe: Boolean = false): Boolean {
        val current = gatt ?: return false
        val control = characteristic(
            (if (
                clockProbe &&
                acknowledgedClock
            ) EnclosureProtocol.ACK_CLOCK else EnclosureProtocol.CONTROL)
        ) ?: return false
        val writeType =
            if (clockProbe && !acknowledgedClock &&
                control.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
            ) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        if (clockProbe) probeWriteWithoutResponse =
            writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            current.writeCharacteristic(
                control,
                bytes,
                writeType
            ) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION") control.value = bytes
            @Suppress("DEPRECATION")
            control.writeType = writeType
            @Suppress("DEPRECATION")
            current.writeCharacteristic(control)
        }
    }

    /**
     * Returns whatever `enqueue` does, so it is silently dropped for a stale generation or when no
     * link exists.
     */
    private fun command(bytes: ByteArray) = enqueue { writeControl(bytes) }

    /**
     * Self-rescheduling clock loop that stops once no device is present. Expired exchanges are
     * removed first so they do not count toward the limit of 8 outstanding exchanges.
     */
    private fun synchronize() {
        if (device == null) return
        val now = SystemClock.elapsedRealtimeNanos()
        exchanges.expire(now)
        // The link is busy; try again shortly.
        if (operating || operations.isNotEmpty()) {
            handler.postDelayed(syncTask, 137L)
            return
        }
        // Too many exchanges are still outstanding.
        if (exchanges.size >= 8) {
            handler.postDelayed(syncTask, 1_000L)
            return
        }
        // 16-bit rolling token that pairs a request with its reply.
        val nextToken = (token + 1) and 0xffff
        token = nextToken
        // The send time is taken inside the operation, when the write actually begins, not when it
        // is queued. If the exchange table refuses the token, returning false makes `pump` drop
        // the link.
        enqueue {
            val sent = SystemClock.elapsedRealtimeNanos()
            if (!exchanges.start(nextToken, sent, acknowledgedClock)) return@enqueue false
            activeClockWrite = nextToken.takeIf { acknowledgedClock }
            val command = if (acknowledgedClock) 2 else 1
            // The payload is 2, the command (2 when acknowledged, else 1), then the token low byte
            // first; for example token 0x1234 sends 0x34 and then 0x12.
            val started = writeControl(
                byteArrayOf(
                    2,
                    command.toByte(),
                    nextToken.toByte(),
                    (nextToken shr 8).toByte()
                ),
                clockProbe = true
            )
            clockTrace.record("request", mapOf(
                "token" to nextToken,
                "sentNs" to sent.toString(),
                "acknowledged" to acknowledgedClock,
                "started" to started,
                "streaming" to streaming,
                "generation" to generation
            ))
            started
        }
        // The next run is scheduled even when `enqueue` dropped the write, with the delay chosen
        // by the cadence from clock state and streaming.
        handler.postDelayed(syncTask, syncCadence.next(clock, now, streaming))
    }

    /**
     * Turns one matched request and reply into a clock sample. With an acknowledgement it also
     * measures the device's processing time and the remaining path time, and uses the
     * four-timestamp fit; otherwise it uses the sent, received and replied times.
     */
    internal fun applyClockExchange(exchange: EnclosureClockExchanges.Result) {
        val reply = exchange.reply
        lastRoundTripMs = (exchange.notified - exchange.sent) / 1_000_000.0
        val result = exchange.acknowledged?.let {
            lastAcknowledgementRoundTripMs = (it - exchange.sent) / 1_000_000.0
            // The device counters are 32-bit microseconds, so the difference is masked: with
            // received 4294967040 and acknowledged 256, the raw difference is negative but the
            // masked result is 512 µs, which is 0.512 ms.
            lastAcknowledgementProcessingMs = ((reply.acknowledgedUs!! - reply.receivedUs) and 0xffffffffL) / 1_000.0
            lastAcknowledgementPathMs = lastAcknowledgementRoundTripMs!! - lastAcknowledgementProcessingMs!!
            clock.synchronizeAcknowledged(
                exchange.sent,
                it,
                exchange.notified,
                reply.receivedUs,
                reply.acknowledgedUs!!,
                reply.sentUs
            )
        } ?: clock.synchronize(
            exchange.sent,
            exchange.notified,
            reply.receivedUs,
            reply.sentUs
        )
        val observedAt = SystemClock.elapsedRealtimeNanos()
        // The delay passed on is the later of the acknowledgement and the notification, minus the
        // send time, in milliseconds.
        acquisition.observeClockExchange(
            result,
            observedAt,
            (maxOf(exchange.acknowledged ?: exchange.notified, exchange.notified) - exchange.sent) /
                1_000_000.0,
            clock.uncertaintyMs(observedAt)
        )
        // Counters advance only for accepted samples; the acknowledged count is a subset of the
        // accepted count.
        if (result == ClockSyncResult.Accepted) {
            acceptedExchanges += 1
            if (exchange.acknowledged != null) acknowledgedExchanges += 1
        }
        clockTrace.record("exchange", mapOf(
            "token" to reply.token,
            "sentNs" to exchange.sent.toString(),
            "acknowledgedNs" to exchange.acknowledged?.toString(),
            "notifiedNs" to exchange.notified.toString(),
            "deviceRxUs" to reply.receivedUs,
            "deviceAckUs" to reply.acknowledgedUs,
            "deviceTxUs" to reply.sentUs,
            "accepted" to (result == ClockSyncResult.Accepted),
            "outcome" to result.outcome,
            "reason" to result.reason,
            "acquisitionReset" to (result == ClockSyncResult.Invalidated),
            "generation" to generation,
            "uncertaintyMs" to clock.uncertaintyMs(SystemClock.elapsedRealtimeNanos())
        ))
        changed()
    }

    /**
     * `destroyed` is set first, so tasks already posted, and `changed` itself, return early during
     * teardown. The non-manual disconnect keeps the saved enabled flag, and the fitting thread is
     * interrupted.
     */
    fun destroy() {
        destroyed = true
        runCatching { context.unregisterReceiver(bluetoothState) }
        disconnect(manual = false)
        clockFitExecutor.shutdownNow()
        imuListeners.clear()
        fixListeners.clear()
        stateListeners.clear()
    }

    /**
     * Iterates over a copy, so a listener may add or remove listeners while being called.
     */
    internal fun changed() {
        if (destroyed) return
        stateListeners.toList().forEach { it.invoke() }
        onChanged()
    }

    internal var destroyed = false

    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor UUID (0x2902), which
     * is written to enable notifications.
     */
    companion object { const val CCC = "00002902-0000-1000-8000-00805f9b34fb" }
}

package com.elrania.raldatro.sensors

import expo.modules.kotlin.Promise

/** The activity is in the foreground again: a mount that outlived the background holds its batches until resumed. */
internal class ForegroundEntered(private val module: DriftSensorsModule) : () -> Unit {
    override fun invoke() {
        val wasBackground = module.foreground == false
        module.foreground = true
        module.gpsSession?.setForeground(true)
        if (module.mountSession == null || !module.trackSessionEnabled) return
        if (!module.trackLease.enter(module.nowMs())) {
            module.invalidateMount("The track session expired. Align the heading again.")
        } else if (wasBackground) {
            module.backgroundDeliveryPending = true
        }
    }
}

/** The activity left the foreground: the lease's background time starts and the warm-up sensors are released. */
internal class BackgroundEntered(private val module: DriftSensorsModule) : () -> Unit {
    override fun invoke() {
        module.foreground = false
        module.gpsSession?.setForeground(false)
        module.trackLease.leave(module.nowMs())
        module.preparePhoneMotion(false)
    }
}

/** Starts a calibrated run with the GPS policy JavaScript passed, parsed on the main thread. */
internal class StartConfigured(
    private val module: DriftSensorsModule,
    private val sessionId: String,
    private val promise: Promise,
    private val policy: Map<String, Any?>,
) : () -> Unit {
    override fun invoke() {
        val parsed = try {
            GpsPolicy.from(policy)
        } catch (error: Exception) {
            promise.reject("ERR_CALIBRATED_CAPTURE_START", error.message, error)
            return
        }
        module.startCalibrated(sessionId, promise, parsed)
    }
}

/** After a run ends: frees the routing for the next run and applies the connection changes held during it. */
internal class StopCleanup(private val module: DriftSensorsModule) : Runnable {
    override fun run() {
        module.measurementRouting.finish()
        val device = module.enclosureConnection?.device
        module.gpsSession?.useExternal(device?.gnss == true)
        if ((module.mountSession as? EnclosureMotionSession)?.device?.deviceId != device?.deviceId) {
            module.invalidateMount("Measurement device changed. Prepare its mounting position.")
        }
        module.sendEvent("onDeviceState", module.deviceState())
    }
}

internal class ActivityDestroyed(private val module: DriftSensorsModule) : () -> Unit {
    override fun invoke() {
        module.enclosureActivity.observe(null)
        module.foreground = false
        module.preparePhoneMotion(false)
        module.toneGenerator?.release()
        module.toneGenerator = null
    }
}

/** The module goes away: everything it started stops without events. */
internal class ModuleDestroyed(private val module: DriftSensorsModule) : () -> Unit {
    override fun invoke() {
        module.stopCapture()
        module.invalidateMount("The sensor module was destroyed.", false)
        module.measurementRouting.finish()
        module.gpsSession?.stop()
        module.gpsSession = null
        module.enclosureConnection?.destroy()
        module.enclosureConnection = null
        module.enclosureActivity.observe(null)
        module.preparePhoneMotion(false)
        module.toneGenerator?.release()
        module.toneGenerator = null
    }
}

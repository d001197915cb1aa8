package com.elrania.raldatro.sensors

/// Keeps the connected preview source and the prepared capture source separate.
/// A capture source can only be started while no recording is active.
class MeasurementRouting<T> {
  @Volatile private var connected: T? = null
  @Volatile private var captured: T? = null
  @Volatile var recording = false
    private set

  /**
   * While recording, the captured device is used even if the connected one changes.
   */
  val source: T? get() = if (recording) captured else connected

  fun connected(device: T?) {
    connected = device
  }

  fun start(prepared: T?) {
    // Throws IllegalStateException if a recording is already active.
    check(!recording)
    captured = prepared
    recording = true
  }

  fun finish() {
    recording = false
    captured = null
  }
}

/*
 * Tracks at most one pending share at a time. begin registers a share under a new code, and leave
 * marks it as left. take clears it when the code matches, finish clears it when the job matches,
 * and resume clears it only if it was marked left.
 */
package expo.modules.sqlite

internal class DriftShareState<T> {
  data class Pending<T>(val job: String, val code: Int, val value: T, var left: Boolean = false)
  var pending: Pending<T>? = null
    private set
  /**
   * Codes count up from 30000, and begin refuses once 60000 is reached, so one instance can start
   * at most 30000 shares.
   */
  private var sequence = 30_000
  fun begin(job: String, value: T): Pending<T> {
    check(pending == null) { "Close the current Android share menu before sharing again." }
    check(sequence < 60_000) { "Reopen Raldatro before sharing again." }
    return Pending(job, sequence++, value).also {
      pending = it
    }
  }

  fun leave() {
    pending?.left = true
  }

  fun resume(): Pending<T>? {
    val current = pending ?: return null
    return if (current.left) take(current.code) else null
  }

  fun take(code: Int): Pending<T>? {
    val current = pending ?: return null
    if (current.code != code) return null
    pending = null
    return current
  }

  fun finish(job: String): Pending<T>? {
    val current = pending ?: return null
    if (current.job != job) return null
    return take(current.code)
  }
}

/*
 * Validates a list of statement maps, then runs them in order inside one BEGIN/COMMIT transaction
 * and returns timing figures. Each statement can be checked against an expected row count,
 * first-row values and change count. Prepared statements for SQL up to 4096 characters are kept in
 * a cache of at most 16. Any failure clears that cache, rolls back if a transaction is still open,
 * and rethrows the error with cleanup errors suppressed.
 */
package expo.modules.sqlite

import kotlin.math.abs

/**
 * Runs one or more SQLite statements inside a single transaction using reusable prepared statements.
 */
internal class DriftSqlBatchWriter(private val connection: DriftBatchConnection) {
  constructor(database: NativeDatabaseBinding): this(DriftNativeBatchConnection(database))

  /**
   * Parses and validates one input map. Bad fields throw here, and write builds every step before
   * BEGIN, so one bad entry rejects the batch without touching the database.
   */
  private class Step(value: Map<String, Any?>) {
    val sql = value["sql"] as? String ?: throw IllegalStateException("SQLite batch SQL is missing.")
    val params = (value["params"] as? List<*>)?.toList().orEmpty()
    private val expect = value["expect"] as? Map<*, *>
    val rows = integer(expect?.get("rows"))
    val values = (expect?.get("values") as? List<*>)?.toList()
    val changes = integer(value["expectChanges"])
    val skipEmpty = value["whenEmpty"] == "skip"
    val error = value["error"] as? String ?: "SQLite batch assertion failed."

    init {
      require(sql.length in 1..65_536 && params.size <= 1_024)
      require(params.all { it == null || it is String || (it is Number && abs(it.toDouble()) <= Double.MAX_VALUE) })
      require(values == null || values.all { it == null || it is String || (it is Number && abs(it.toDouble()) <= Double.MAX_VALUE) })
      require(expect == null || rows != null)
      val allowed = setOf("SELECT", "INSERT", "UPDATE", "DELETE", "WITH")
      val first = sql.trimStart().substringBefore(' ').substringBefore('\n').uppercase()
      require(first in allowed) { "SQLite batches cannot change transaction or connection settings." }
      require(!skipEmpty || sql.trimStart().startsWith("SELECT", ignoreCase = true))
    }
  }

  companion object {
    private fun integer(value: Any?): Int? {
      if (value == null) return null
      // Accepts only finite whole numbers from 0 to Int.MAX_VALUE, so 3.0 passes but 2.5, -1 or
      // NaN throw.
      require(value is Number && abs(value.toDouble()) <= Double.MAX_VALUE && value.toDouble() >= 0 && value.toDouble() <= Int.MAX_VALUE && value.toInt().toDouble() == value.toDouble())
      return value.toInt()
    }

    private fun equalValues(actual: List<Any?>?, expected: List<Any?>): Boolean =
      actual != null && actual.size == expected.size && actual.indices.all { index ->
        val first = actual[index]
        val second = expected[index]
        // Numbers compare as doubles, so a Long 1 matches a Double 1.0.
        if (first is Number && second is Number) first.toDouble() == second.toDouble() else first == second
      }

    private fun milliseconds(nanos: Long): Double = nanos / 1_000_000.0
  }

  // Access-ordered so the least recently used statement is evicted first.
  private val cached = LinkedHashMap<String, DriftBatchStatement>(16, 0.75f, true)

  fun clear() {
    val previous = cached.values.toList()
    cached.clear()
    var failure: Throwable? = null
    for (statement in previous) {
      try {
        statement.close()
      }
      catch (error: Throwable) {
        if (failure == null) failure = error else failure.addSuppressed(error)
      }
    }
    failure?.let { throw it }
  }

  fun write(input: List<Map<String, Any?>>): Map<String, Any> {
    require(input.size <= 256) { "SQLite batch has too many statements." }
    // Only the first step may skip when empty, because an empty result from that step ends the
    // whole batch.
    val steps = input.mapIndexed { index, value -> Step(value).also { require(!it.skipEmpty || index == 0) { "An optional SQLite parent guard must be first." } } }
    // Checked before BEGIN because the failure path rolls back whatever transaction is open, which
    // would otherwise be the caller's.
    check(!connection.inTransaction()) { "SQLite batch cannot join another transaction." }

    val started = System.nanoTime()
    var prepared = 0
    var count = 0
    try {
      connection.exec("BEGIN")
      val begun = System.nanoTime()
      for (step in steps) {
        // SQL over 4096 characters is prepared for this single use and closed in the finally block
        // below.
        val cacheable = step.sql.length <= 4_096
        var statement = cached[step.sql]
        if (statement == null) {
          // Evicting only when a new cacheable statement arrives at size 16 keeps the cache from
          // ever exceeding 16 entries.
          if (cacheable && cached.size == 16) {
            val oldest = cached.entries.first()
            cached.remove(oldest.key)
            oldest.value.close()
          }
          statement = connection.prepare(step.sql)
          prepared++
          if (cacheable) cached[step.sql] = statement
        }
        var rows = 0
        var first: List<Any?>? = null
        var failed: Throwable? = null
        try {
          statement.bind(step.params)
          while (statement.next()) {
            rows++
            if (rows == 1 && step.values != null) first = statement.values()
            // One extra row is enough to prove a point expectation and avoids scanning every possible match.
            if (step.rows != null && rows > step.rows && (rows != 1 || !step.skipEmpty)) break
          }
          // With skip on and no rows, all checks are bypassed and the batch ends after this step.
          // Otherwise, for example, a step expecting 1 row that finds 3 stops reading at 2 and
          // fails.
          if (rows != 0 || !step.skipEmpty) {
            if (step.rows != null) check(rows == step.rows) { step.error }
            if (step.values != null) check(equalValues(first ?: emptyList(), step.values)) { step.error }
            if (step.changes != null) check(connection.changes() == step.changes) { step.error }
          }
        }
        catch (error: Throwable) {
          failed = error
          throw error
        }
        finally {
          try {
            try {
              statement.resetAndClear()
            }
            catch (error: Throwable) {
              // A reset failure only replaces the outcome when the statement itself succeeded.
              val original = failed ?: throw error
              original.addSuppressed(error)
            }
          }
          finally {
            if (!cacheable) statement.close()
          }
        }
        count++
        if (rows == 0 && step.skipEmpty) break
      }
      val executed = System.nanoTime()
      connection.exec("COMMIT")
      val finished = System.nanoTime()
      // Durations come from System.nanoTime deltas, and nativeMs spans BEGIN through COMMIT.
      // statements counts executed steps, which is fewer than the input when a skip step ends
      // early.
      return mapOf(
        "beginMs" to milliseconds(begun - started),
        "statementsMs" to milliseconds(executed - begun),
        "commitMs" to milliseconds(finished - executed),
        "nativeMs" to milliseconds(finished - started),
        "statements" to count,
        "prepared" to prepared
      )
    }
    catch (error: Throwable) {
      // Clearing closes every cached statement so later batches prepare afresh, and both cleanup
      // failures are attached to the original error.
      val cleanup = runCatching { clear() }.exceptionOrNull()
      val rollback = runCatching {
        if (connection.inTransaction()) {
          connection.exec("ROLLBACK")
        }
      }.exceptionOrNull()
      if (cleanup != null) error.addSuppressed(cleanup)
      if (rollback != null) error.addSuppressed(rollback)
      throw error
    }
  }
}

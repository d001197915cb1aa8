/*
 * Adapts a native SQLite database binding to the batch-connection interface, turning any nonzero
 * result code into an IllegalStateException carrying SQLite's error text. Each prepared statement
 * wraps its own native handle: callers bind, step with next and read values, may resetAndClear to
 * reuse it, and must close it to finalize.
 */
package expo.modules.sqlite

internal class DriftNativeBatchConnection(
  private val database: NativeDatabaseBinding,
) : DriftBatchConnection {
  override fun exec(sql: String) {
    database.sqlite3_exec(sql).requireOk()
  }

  override fun changes(): Int = database.sqlite3_changes()

  /**
   * Autocommit is off only while an explicit transaction is open.
   */
  override fun inTransaction(): Boolean = database.sqlite3_get_autocommit() == 0

  override fun prepare(sql: String): DriftBatchStatement {
    val statement = NativeStatementBinding()
    try {
      database.sqlite3_prepare_v2(sql, statement).requireOk()
    } catch (failure: Throwable) {
      statement.sqlite3_finalize()
      statement.close()
      throw failure
    }
    return object : DriftBatchStatement {
      override fun bind(params: List<Any?>) {
        // SQLite parameter indexes start at 1.
        params.forEachIndexed { index, value ->
          statement.bindStatementParam(index + 1, value).requireOk()
        }
      }

      override fun next(): Boolean = when (val result = statement.sqlite3_step()) {
        // 100 is SQLITE_ROW and 101 is SQLITE_DONE.
        100 -> true
        101 -> false
        else -> throw IllegalStateException(
          "SQLite batch step failed ($result): ${database.convertSqlLiteErrorToString()}",
        )
      }

      override fun values(): List<Any?> = statement.columnValues

      override fun resetAndClear() {
        // Both calls run before either result is checked.
        val reset = statement.sqlite3_reset()
        val clear = statement.sqlite3_clear_bindings()
        reset.requireOk()
        clear.requireOk()
      }

      override fun close() {
        try {
          statement.sqlite3_finalize().requireOk()
        } finally {
          statement.close()
        }
      }
    }
  }

  /**
   * 0 is SQLITE_OK.
   */
  private fun Int.requireOk() {
    if (this != 0) {
      throw IllegalStateException(database.convertSqlLiteErrorToString())
    }
  }
}

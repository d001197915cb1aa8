package expo.modules.sqlite

/**
 * A prepared statement of a SQL batch, reused across batches.
 */
internal interface DriftBatchStatement {
  /** Binds params in order from parameter 1. */
  fun bind(params: List<Any?>)

  /** True while a row is available, false once the statement is done; throws on an error. */
  fun next(): Boolean

  /** The current row's column values. */
  fun values(): List<Any?>

  fun resetAndClear()

  fun close()
}

package expo.modules.sqlite

/**
 * The connection a SQL batch runs on.
 */
internal interface DriftBatchConnection {
  /** Runs sql and throws when it fails. */
  fun exec(sql: String)

  /** Rows changed by the last statement. */
  fun changes(): Int

  fun inTransaction(): Boolean

  fun prepare(sql: String): DriftBatchStatement
}

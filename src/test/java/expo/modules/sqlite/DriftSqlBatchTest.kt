/*
 * Checks executeBatchAsync through batch(), whose steps are maps of sql and params plus optional
 * checks: expectChanges, expect with a row count and values, an error message, and whenEmpty.
 * status() builds a one-step batch that resolves only if run r1 has the given status, which is how
 * the tests tell whether earlier batches committed or rolled back. Numbers are passed as doubles.
 */
package expo.modules.sqlite

import com.elrania.raldatro.testing.JsApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriftSqlBatchTest {
  private fun status(app: JsApp, expected: String) = app.batch(
    mapOf("sql" to "SELECT status FROM runs WHERE id = ?", "params" to listOf("r1"), "expect" to mapOf("rows" to 1.0, "values" to listOf(expected))),
  )

  @Test
  fun batchCommitsAtomicallyWithItsExpectations() {
    val app = JsApp().apply { savedDatabase() }
    val written = app.batch(
      mapOf("sql" to "INSERT INTO runs (id, status) VALUES (?, ?)", "params" to listOf("r1", "done"), "expectChanges" to 1.0),
      mapOf("sql" to "SELECT count(*) FROM runs", "expect" to mapOf("rows" to 1.0, "values" to listOf(1.0))),
    )
    // statements counts the steps that ran: 2 here.
    assertEquals(2, (written.value as Map<*, *>)["statements"])
    assertTrue(status(app, "done").resolved)

    // A failed expectation rolls back the update before it, with the step's message.
    val failed = app.batch(
      mapOf("sql" to "UPDATE runs SET status = 'recording'"),
      mapOf("sql" to "SELECT id FROM runs WHERE status = 'done'", "expect" to mapOf("rows" to 1.0), "error" to "The run changed."),
    )
    assertEquals("The run changed.", failed.message)
    // r1 still reads done, so the UPDATE was rolled back.
    assertTrue(status(app, "done").resolved)

    // An empty leading skip guard stops the batch, which still commits.
    val skipped = app.batch(
      mapOf("sql" to "SELECT id FROM runs WHERE id = ?", "params" to listOf("gone"), "expect" to mapOf("rows" to 1.0), "whenEmpty" to "skip"),
      mapOf("sql" to "DELETE FROM runs"),
    )
    // The guard found no row for gone, so only it ran and the DELETE never did, leaving r1 in
    // place.
    assertEquals(1, (skipped.value as Map<*, *>)["statements"])
    assertTrue(status(app, "done").resolved)
  }

  @Test
  fun invalidStepsAreRefusedBeforeAnythingRuns() {
    val app = JsApp().apply { savedDatabase() }
    val settings = app.batch(mapOf("sql" to "PRAGMA query_only=OFF"))
    assertEquals("SQLite batches cannot change transaction or connection settings.", settings.message)
    val guard = app.batch(
      mapOf("sql" to "INSERT INTO runs (id, status) VALUES ('r1', 'done')"),
      mapOf("sql" to "SELECT id FROM runs", "whenEmpty" to "skip"),
    )
    assertEquals("An optional SQLite parent guard must be first.", guard.message)
    // A fractional row count is refused.
    assertEquals(false, app.batch(mapOf("sql" to "SELECT 1", "expect" to mapOf("rows" to 2.5))).resolved)
    // values without a rows count is refused.
    assertEquals(false, app.batch(mapOf("sql" to "SELECT 1", "expect" to mapOf("values" to listOf(1.0)))).resolved)
    // Zero rows are expected and found, showing the refused INSERT above never ran.
    assertTrue(app.batch(mapOf("sql" to "SELECT id FROM runs", "expect" to mapOf("rows" to 0.0))).resolved)
  }
}

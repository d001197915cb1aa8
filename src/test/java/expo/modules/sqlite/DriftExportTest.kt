/*
 * Exercises the export jobs: an id is registered with registerExportAsync, then prepareExportAsync
 * writes one file for it according to its kind and resolves with that file's URI, which exported()
 * turns back into a File. The kind raw copies a file from filesDir, logs snapshots the saved
 * database and evidence writes one run as JSON. The tests also check progress before and after
 * preparation, and that refused or cancelled exports leave the raldatro-exports cache folder
 * empty.
 */
package expo.modules.sqlite

import com.elrania.raldatro.testing.JsApp
import java.io.File
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriftExportTest {
  /**
   * The let discards the register result, so the returned Settled is the prepare's, whose message
   * carries any refusal.
   */
  private fun JsApp.export(id: String, kind: String, source: String) =
    call(SQLITE, "registerExportAsync", id).let { call(SQLITE, "prepareExportAsync", id, kind, source) }

  /**
   * The resolved value is a file: URI string; a rejection's null value would fail the cast.
   */
  private fun exported(uri: Any?) = File(URI(uri as String))

  @Test
  fun rawFileIsCopiedWithProgressUntilPrepared() {
    val app = JsApp()
    File(app.activity.get().filesDir, "sensor-raw/run-1.jsonl").apply { parentFile!!.mkdirs() }.writeText("{\"a\":1}\n")
    app.call(SQLITE, "registerExportAsync", "e1")
    // Right after registration, both completed and total read 0, as Long values.
    assertEquals(mapOf("completed" to 0L, "total" to 0L), app.call(SQLITE, "getExportProgressAsync", "e1").value)
    val file = exported(app.call(SQLITE, "prepareExportAsync", "e1", "raw", "sensor-raw/run-1.jsonl").value)
    assertEquals("run-1.jsonl", file.name)
    assertEquals("{\"a\":1}\n", file.readText())
    // Once prepare has resolved, the job has no progress entry and the lookup gives null.
    assertNull(app.call(SQLITE, "getExportProgressAsync", "e1").value)
  }

  @Test
  fun logDatabaseIsSnapshotThroughTheBackup() {
    val app = JsApp().apply { savedDatabase() }
    app.insert("INSERT INTO runs (id, status) VALUES (?, ?)", "r1", "done")
    val file = exported(app.export("e2", "logs", "").value)
    assertEquals("raldatro-logs-e2.sqlite", file.name)
    // Opens the exported file with the native binding rather than through the module, showing it
    // is a standalone SQLite database that holds the inserted row.
    val copy = NativeDatabaseBinding().apply { sqlite3_open(file.path) }
    val statement = NativeStatementBinding()
    copy.sqlite3_prepare_v2("SELECT id, status FROM runs", statement)
    // 100 is SQLite's SQLITE_ROW result code: the first step found a row.
    assertEquals(100, statement.sqlite3_step())
    assertEquals(listOf("r1", "done"), statement.columnValues)
    statement.sqlite3_finalize()
    copy.sqlite3_close()
  }

  @Test
  fun runEvidenceIsOneJsonObjectWithItsColumnsSplicedIn() {
    val app = JsApp().apply { savedDatabase() }
    app.insert("INSERT INTO runs (id, status, settings_json) VALUES (?, ?, ?)", "r1", "done", "{\"hz\":50}")
    app.insert("INSERT INTO run_capture_evidence (run_id, lifecycle_json) VALUES (?, ?)", "r1", "[1,2]")
    app.insert("INSERT INTO run_shadow_evidence (run_id, evidence) VALUES (?, ?)", "r1", "{\"s\":\"é\"}")
    val file = exported(app.export("e3", "evidence", "r1").value)
    assertEquals("recording-r1.json", file.name)
    // settings_json and lifecycle_json become settings and lifecycle holding parsed JSON rather
    // than strings, and columns left unset give null. The shadow evidence column is spliced in
    // whole with é as written, and with no active-engine row activeEngineEvidence is null.
    assertEquals(
      "{\"id\":\"r1\",\"run\":{\"id\":\"r1\",\"status\":\"done\",\"settings\":{\"hz\":50},\"summary\":null}," +
        "\"captureEvidence\":{\"run_id\":\"r1\",\"lifecycle\":[1,2],\"sensors\":null}," +
        "\"shadowEvidence\":{\"s\":\"é\"},\"activeEngineEvidence\":null}",
      file.readText(),
    )
  }

  @Test
  fun refusedExportsLeaveNothingBehind() {
    val app = JsApp().apply { savedDatabase() }
    // The 9 MiB of x, plus the four characters of [" and "] around them, already exceeds the 9 MiB
    // limit before the rest of the record is added.
    app.insert("INSERT INTO runs (id, status, summary_json) VALUES (?, ?, ?)", "big", "done", "[\"${"x".repeat(9 * 1024 * 1024)}\"]")
    app.insert("INSERT INTO runs (id, status) VALUES (?, ?)", "live", "recording")
    assertEquals("This recording file exceeds the 9 MiB export limit.", app.export("e4", "evidence", "big").message)
    // A run whose status is still recording is refused.
    assertEquals("Finish recording before exporting diagnostics.", app.export("e5", "evidence", "live").message)
    assertEquals("Unknown export type.", app.export("e6", "video", "live").message)
    // A cancelled export is dropped, so its prepare finds nothing to run.
    app.call(SQLITE, "registerExportAsync", "e7")
    app.call(SQLITE, "cancelExportAsync", "e7")
    assertEquals("Export was not registered.", app.call(SQLITE, "prepareExportAsync", "e7", "logs", "").message)
    // The folder must exist yet hold no entries; File.list gives null for a missing directory,
    // which would fail the !!.
    assertFalse(File(app.activity.get().cacheDir, "raldatro-exports").list()!!.any())
  }
}

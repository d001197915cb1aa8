// Stand-in for expo-sqlite's NativeDatabaseBinding (a JNI binding into the library's own SQLite build),
// with the app's drift_backup_* calls: one connection, handed on to the system SQLite (libsqlite3.so.0)
// through JNA. Strings go to SQLite as UTF-8.
package expo.modules.sqlite

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/** The system SQLite's C functions the bindings call. */
internal interface SQLite3 : Library {
  fun sqlite3_open(filename: ByteArray, db: PointerByReference): Int
  fun sqlite3_close(db: Pointer?): Int
  fun sqlite3_exec(db: Pointer?, sql: ByteArray, callback: Pointer?, argument: Pointer?, error: PointerByReference): Int
  fun sqlite3_free(memory: Pointer?)
  fun sqlite3_prepare_v2(db: Pointer?, sql: ByteArray, bytes: Int, statement: PointerByReference, tail: Pointer?): Int
  fun sqlite3_changes(db: Pointer?): Int
  fun sqlite3_get_autocommit(db: Pointer?): Int
  fun sqlite3_extended_errcode(db: Pointer?): Int
  fun sqlite3_errmsg(db: Pointer?): Pointer?
  fun sqlite3_backup_init(destination: Pointer?, destinationName: ByteArray, source: Pointer?, sourceName: ByteArray): Pointer?
  fun sqlite3_backup_step(backup: Pointer?, pages: Int): Int
  fun sqlite3_backup_remaining(backup: Pointer?): Int
  fun sqlite3_backup_pagecount(backup: Pointer?): Int
  fun sqlite3_backup_finish(backup: Pointer?): Int
  fun sqlite3_bind_null(statement: Pointer?, index: Int): Int
  fun sqlite3_bind_int64(statement: Pointer?, index: Int, value: Long): Int
  fun sqlite3_bind_double(statement: Pointer?, index: Int, value: Double): Int
  fun sqlite3_bind_text(statement: Pointer?, index: Int, value: ByteArray, bytes: Int, destructor: Pointer?): Int
  fun sqlite3_step(statement: Pointer?): Int
  fun sqlite3_reset(statement: Pointer?): Int
  fun sqlite3_clear_bindings(statement: Pointer?): Int
  fun sqlite3_finalize(statement: Pointer?): Int
  fun sqlite3_column_count(statement: Pointer?): Int
  fun sqlite3_column_name(statement: Pointer?, column: Int): Pointer?
  fun sqlite3_column_type(statement: Pointer?, column: Int): Int
  fun sqlite3_column_int64(statement: Pointer?, column: Int): Long
  fun sqlite3_column_double(statement: Pointer?, column: Int): Double
  fun sqlite3_column_text(statement: Pointer?, column: Int): Pointer?
  fun sqlite3_column_blob(statement: Pointer?, column: Int): Pointer?
  fun sqlite3_column_bytes(statement: Pointer?, column: Int): Int

  companion object {
    val library: SQLite3 by lazy { Native.load("libsqlite3.so.0", SQLite3::class.java) }

    /** A NUL-terminated UTF-8 copy of text, whatever the JVM's default charset. */
    fun utf8(text: String): ByteArray = (text + "\u0000").toByteArray(Charsets.UTF_8)
  }
}

class NativeDatabaseBinding {
  internal var handle: Pointer? = null
    private set
  private var backup: Pointer? = null
  private val sqlite get() = SQLite3.library

  /** Opens path; SQLite hands back a handle even when the open fails, and it is kept for sqlite3_close. */
  fun sqlite3_open(dbPath: String): Int {
    val db = PointerByReference()
    val result = sqlite.sqlite3_open(SQLite3.utf8(dbPath), db)
    handle = db.value
    return result
  }

  fun sqlite3_close(): Int = sqlite.sqlite3_close(handle).also { if (it == 0) handle = null }

  /** Runs every statement of source; an error throws with SQLite's message. */
  fun sqlite3_exec(source: String): Int {
    val error = PointerByReference()
    val result = sqlite.sqlite3_exec(handle, SQLite3.utf8(source), null, null, error)
    if (result != 0) {
      val message = error.value?.getString(0, "UTF-8")
      sqlite.sqlite3_free(error.value)
      throw IllegalStateException("Error code $result: $message")
    }
    return result
  }

  fun sqlite3_prepare_v2(source: String, statement: NativeStatementBinding): Int {
    val prepared = PointerByReference()
    val result = sqlite.sqlite3_prepare_v2(handle, SQLite3.utf8(source), -1, prepared, null)
    statement.handle = prepared.value
    return result
  }

  fun sqlite3_changes(): Int = sqlite.sqlite3_changes(handle)

  fun sqlite3_get_autocommit(): Int = sqlite.sqlite3_get_autocommit(handle)

  fun convertSqlLiteErrorToString(): String =
    "Error code ${sqlite.sqlite3_extended_errcode(handle)}: ${sqlite.sqlite3_errmsg(handle)?.getString(0, "UTF-8")}"

  /** Starts copying source's main database into this one's. */
  fun drift_backup_init(source: NativeDatabaseBinding): Int {
    backup = sqlite.sqlite3_backup_init(handle, SQLite3.utf8("main"), source.handle, SQLite3.utf8("main"))
    return if (backup == null) sqlite.sqlite3_extended_errcode(handle) else 0
  }

  fun drift_backup_step(pages: Int): Int = sqlite.sqlite3_backup_step(backup, pages)

  fun drift_backup_remaining(): Int = sqlite.sqlite3_backup_remaining(backup)

  fun drift_backup_pagecount(): Int = sqlite.sqlite3_backup_pagecount(backup)

  fun drift_backup_finish(): Int = sqlite.sqlite3_backup_finish(backup).also { backup = null }

  /** Lets go of the native peer; the connection itself ends with sqlite3_close. */
  fun close() {
    handle = null
  }
}

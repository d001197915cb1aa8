// Stand-in for expo-sqlite's NativeStatementBinding (a JNI binding into the library's own SQLite build):
// one prepared statement of the system SQLite (libsqlite3.so.0) through JNA. Text goes both ways as UTF-8.
package expo.modules.sqlite

import com.sun.jna.Pointer

class NativeStatementBinding {
  internal var handle: Pointer? = null
  private val sqlite get() = SQLite3.library

  /** Binds one parameter (1-based): null, text, a floating-point number or a whole number. */
  fun bindStatementParam(index: Int, param: Any?): Int = when (param) {
    null -> sqlite.sqlite3_bind_null(handle, index)
    is String -> param.toByteArray(Charsets.UTF_8).let {
      // SQLITE_TRANSIENT (-1): SQLite copies the text before the call returns.
      sqlite.sqlite3_bind_text(handle, index, it, it.size, Pointer.createConstant(-1L))
    }
    is Double, is Float -> sqlite.sqlite3_bind_double(handle, index, (param as Number).toDouble())
    else -> sqlite.sqlite3_bind_int64(handle, index, (param as Number).toLong())
  }

  fun sqlite3_step(): Int = sqlite.sqlite3_step(handle)

  /** The current row: Long, Double, String, ByteArray or null per column. */
  val columnValues: List<Any?>
    get() = (0 until sqlite.sqlite3_column_count(handle)).map { column ->
      when (sqlite.sqlite3_column_type(handle, column)) {
        1 -> sqlite.sqlite3_column_int64(handle, column)
        2 -> sqlite.sqlite3_column_double(handle, column)
        3 -> sqlite.sqlite3_column_text(handle, column)!!
          .getByteArray(0, sqlite.sqlite3_column_bytes(handle, column)).toString(Charsets.UTF_8)
        4 -> sqlite.sqlite3_column_blob(handle, column)
          ?.getByteArray(0, sqlite.sqlite3_column_bytes(handle, column)) ?: ByteArray(0)
        else -> null
      }
    }

  val columnNames: List<String>
    get() = (0 until sqlite.sqlite3_column_count(handle)).map { column ->
      sqlite.sqlite3_column_name(handle, column)!!.getString(0, "UTF-8")
    }

  fun sqlite3_reset(): Int = sqlite.sqlite3_reset(handle)

  fun sqlite3_clear_bindings(): Int = sqlite.sqlite3_clear_bindings(handle)

  fun sqlite3_finalize(): Int = sqlite.sqlite3_finalize(handle).also { handle = null }

  /** Lets go of the native peer; the statement itself ends with sqlite3_finalize. */
  fun close() {
    handle = null
  }
}

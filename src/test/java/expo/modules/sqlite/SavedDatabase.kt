package expo.modules.sqlite

import com.elrania.raldatro.testing.JsApp
import com.elrania.raldatro.testing.Settled
import java.io.File

const val SQLITE = "DriftSQLite"

/** Creates <filesDir>/SQLite/raldatro-v1.db from the schema that ships with the app. */
fun JsApp.savedDatabase(): File {
  val file = File(activity.get().filesDir, "SQLite/raldatro-v1.db").apply { parentFile!!.mkdirs() }
  val schema = javaClass.getResource("/expo/modules/sqlite/schema-v1.sql")!!.readText()
  NativeDatabaseBinding().run {
    sqlite3_open(file.path)
    sqlite3_exec(schema)
    sqlite3_close()
    close()
  }
  return file
}

/** One SQL batch on the saved database, through the module as JavaScript sends it. */
fun JsApp.batch(vararg steps: Map<String, Any?>): Settled =
  call(SQLITE, "executeBatchAsync", "raldatro-v1.db", steps.toList())

fun JsApp.insert(sql: String, vararg params: Any?): Settled =
  batch(mapOf("sql" to sql, "params" to params.toList())).also { check(it.resolved) { it.message!! } }

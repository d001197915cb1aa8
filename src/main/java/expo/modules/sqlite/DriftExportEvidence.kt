package expo.modules.sqlite

import org.json.JSONObject

/**
 * The run evidence export: one JSON object assembled from a run's saved rows.
 */
internal object DriftExportEvidence {
  /** The JSON-text columns of runs, each with the key it is exported under. */
  val runJson = mapOf(
    "settings_json" to "settings",
    "summary_json" to "summary",
  )

  /** The JSON-text columns of run_capture_evidence, each with the key it is exported under. */
  val evidenceJson = mapOf(
    "lifecycle_json" to "lifecycle",
    "sensors_json" to "sensors",
  )

  /**
   * The fragments of the export, in order. JSON-text columns are spliced in as saved, without
   * parsing; other columns are encoded under their own name. Missing shadow or active evidence is
   * null.
   */
  fun pieces(
    id: String,
    run: Map<String, Any?>,
    evidence: Map<String, Any?>,
    shadow: String?,
    active: String?,
  ): List<String> {
    val pieces = mutableListOf("{\"id\":", JSONObject.quote(id), ",\"run\":")
    row(run, runJson, pieces)
    pieces += ",\"captureEvidence\":"
    row(evidence, evidenceJson, pieces)
    pieces += listOf(",\"shadowEvidence\":", shadow ?: "null", ",\"activeEngineEvidence\":", active ?: "null", "}")
    return pieces
  }

  private fun row(values: Map<String, Any?>, json: Map<String, String>, pieces: MutableList<String>) {
    pieces += "{"
    values.entries.forEachIndexed { index, (column, value) ->
      val key = json[column]
      pieces += (if (index > 0) "," else "") + JSONObject.quote(key ?: column) + ":"
      pieces += when {
        value == null -> "null"
        key != null -> value.toString()
        value is String -> JSONObject.quote(value)
        else -> JSONObject.numberToString(value as Number)
      }
    }
    pieces += "}"
  }
}

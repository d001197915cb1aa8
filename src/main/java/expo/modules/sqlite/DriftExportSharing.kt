/*
 * Shares an exported file from the app cache through the system chooser, then settles the caller's
 * promise. share checks the file and MIME type, registers the promise with DriftShareState under a
 * request code, and starts the chooser for a result. result, resume, finish and close later hand
 * that entry back and resolve or reject it, each routed through main.
 */
package expo.modules.sqlite

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import expo.modules.kotlin.Promise
import java.io.File
import java.net.URI

class DriftExportSharing(
  private val activity: () -> Activity?
) {
  private val state = DriftShareState<Promise>()
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Runs work inline when already on the main looper; otherwise it posts the work to the main
   * handler.
   */
  private fun main(work: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) work() else handler.post(work)
  }

  fun share(
    context: Context,
    job: String,
    uri: String,
    mime: String,
    title: String,
    promise: Promise
  ) {
    // code stays null until begin returns, so a failure before that point releases no state entry.
    var code: Int? = null
    try {
      val current = activity()
        ?.takeUnless { it.isFinishing || it.isDestroyed }
        ?: error("Open Raldatro before sharing.")
      // Canonicalizing resolves ".." and symlinks before the prefix check, and the trailing
      // separator keeps sibling folders such as "raldatro-exports-old" from matching.
      val file = File(URI(uri)).canonicalFile
      // Only files inside the known export folders of the cache directory may be shared.
      val allowed = listOf("raldatro-exports", "calibration-replay-v2")
        .map { File(context.cacheDir.canonicalFile, it).path + File.separator }
        .any { file.path.startsWith(it) }
      check(allowed && file.isFile) { "The export file is unavailable." }
      // Any other type makes require throw, and the catch below turns that into a rejection.
      require(mime in setOf("application/vnd.sqlite3", "application/json", "application/x-ndjson"))
      val content = FileProvider.getUriForFile(
        context,
        "${context.packageName}.SharingFileProvider",
        file,
      )
      val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, content)
        // The ClipData carries the content URI alongside the read-grant flag for the receiving
        // app.
        clipData = ClipData.newRawUri(file.name, content)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      val pending = state.begin(job, promise)
      code = pending.code
      current.startActivityForResult(Intent.createChooser(send, title), pending.code)
    } catch (error: Exception) {
      // If startActivityForResult throws after begin, this removes the registered entry so the
      // promise is not left pending.
      code?.let(state::take)
      promise.reject("EXPORT_SHARE_FAILED", error.message ?: "Sharing is unavailable.", error)
    }
  }

  fun result(code: Int) = main {
    state.take(code)?.value?.resolve(null)
  }

  fun leave() = main {
    state.leave()
  }

  fun resume() = main {
    state.resume()?.value?.resolve(null)
  }

  fun finish(job: String, dismiss: Boolean) = main {
    // With dismiss, this also closes the chooser started under that request code. runCatching
    // keeps a failure there from skipping the resolve.
    state.finish(job)?.let { pending ->
      if (dismiss) runCatching { activity()?.finishActivity(pending.code) }
      pending.value.resolve(null)
    }
  }

  fun close() = main {
    state.pending?.let { pending ->
      state.take(pending.code)?.value?.reject(
        "EXPORT_SHARE_CLOSED",
        "Sharing closed. Try exporting again.",
        null,
      )
    }
    // Drops any work still queued on this handler, including callbacks not yet run.
    handler.removeCallbacksAndMessages(null)
  }
}

/*
 * Drives the module's share flow through the JavaScript host: share() writes an export file, calls
 * shareExportAsync with a job id and the file's URI, and records each resolve or reject in
 * outcomes. The tests check that a chooser starts with a content URI, that the promise stays open
 * until a chooser result, a resume, finishShareAsync for the job or the host's destroy settles it,
 * and that a file outside the export folders is refused.
 */
package expo.modules.sqlite

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.elrania.raldatro.testing.JsApp
import com.elrania.raldatro.testing.Settled
import expo.modules.kotlin.Promise
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriftExportSharingTest {
  private val app = JsApp()
  private val activity = app.activity.get()
  /**
   * Filled in call order by share()'s promise: a resolve adds Settled(value) and a reject adds
   * Settled(null, code, message), so the assertions can compare whole lists.
   */
  private val outcomes = mutableListOf<Settled>()

  /** Starts a share; its promise stays open until the share menu's outcome arrives. */
  private fun share(file: File) {
    app.host.call(SQLITE, "shareExportAsync", listOf("job-1", file.toURI().toString(), "application/json", "Share"), object : Promise {
      override fun resolve(value: Any?) {
        outcomes += Settled(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        outcomes += Settled(null, code, message)
      }
    })
    // Runs what is queued on the main looper, so work the call posts to the main thread has
    // happened before the test inspects the activity.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Makes the parent folders, then writes "{}"; the path under cacheDir decides whether the module
   * accepts the file.
   */
  private fun file(path: String) = File(activity.cacheDir, path).apply {
    parentFile!!.mkdirs()
    writeText("{}")
  }

  @Test
  fun sharingStartsTheChooserAndSettlesOnItsOutcome() {
    share(file("raldatro-exports/e1/recording-r1.json"))
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // The cache path raldatro-exports/e1/recording-r1.json appears in the content URI as
    // exports/e1/recording-r1.json under the app's file provider authority.
    assertEquals("content://com.elrania.raldatro.dev.SharingFileProvider/exports/e1/recording-r1.json", uri.toString())
    // Starting the chooser alone settles nothing.
    assertEquals(listOf<Settled>(), outcomes)
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(Settled(null)), outcomes)

    // Leaving for the picked app and coming back settles it too.
    share(file("calibration-replay-v2/a1-job/calibration-a1.json"))
    app.activity.pause()
    // Pausing alone leaves the share open.
    assertEquals(1, outcomes.size)
    app.activity.resume()
    assertEquals(listOf(Settled(null), Settled(null)), outcomes)

    // So does finishing the job.
    share(file("raldatro-exports/e1/recording-r1.json"))
    assertEquals(Settled(null), app.call(SQLITE, "finishShareAsync", "job-1", true))
    assertEquals(3, outcomes.size)
    assertEquals(Settled(null), outcomes.last())

    // Tearing the app down rejects an open share.
    share(file("raldatro-exports/e1/recording-r1.json"))
    // ReactHost.destroy dispatches each module's Destroy event; the share opened on the line above
    // is still open when this runs.
    app.host.destroy()
    assertEquals(Settled(null, "EXPORT_SHARE_CLOSED", "Sharing closed. Try exporting again."), outcomes.last())
  }

  @Test
  fun filesOutsideTheExportFoldersAreRefused() {
    // raldatro-exports-old only starts with the name of an export folder, so this checks that the
    // folder is matched whole rather than by string prefix.
    share(file("raldatro-exports-old/e1/recording-r1.json"))
    assertEquals(listOf(Settled(null, "EXPORT_SHARE_FAILED", "The export file is unavailable.")), outcomes)
    assertEquals(null, shadowOf(activity).nextStartedActivity)
  }
}

package expo.modules.sqlite

import java.io.InputStream
import java.io.OutputStream

/**
 * Writes export files in chunks, reporting progress to the job and stopping once it is cancelled.
 */
internal object DriftExportFiles {
  private const val CHUNK_BYTES = 64 * 1024
  private const val BACKUP_PAGES = 64
  private const val BUSY_RETRIES = 100

  /** Copies exactly size bytes; a source that ends sooner fails the export. */
  fun copy(input: InputStream, output: OutputStream, size: Long, job: DriftExportJob) {
    val buffer = ByteArray(CHUNK_BYTES)
    job.total = size
    var copied = 0L
    while (copied < size) {
      job.check()
      val read = input.read(buffer, 0, minOf(buffer.size.toLong(), size - copied).toInt())
      check(read >= 0) { "This raw sensor file changed during export." }
      output.write(buffer, 0, read)
      copied += read
      job.completed = copied
    }
  }

  /** The calls of one SQLite online backup. */
  interface Backup {
    fun step(pages: Int): Int

    fun remaining(): Int

    fun pageCount(): Int

    fun finish(): Int
  }

  /** Steps the backup to its end; it is finished exactly once, whether or not a step failed. */
  fun backup(backup: Backup, job: DriftExportJob) {
    try {
      var busy = 0
      while (true) {
        job.check()
        val result = backup.step(BACKUP_PAGES)
        job.total = backup.pageCount().toLong()
        job.completed = job.total - backup.remaining()
        when (result) {
          // SQLITE_DONE
          101 -> break
          0 -> busy = 0
          // SQLITE_BUSY and SQLITE_LOCKED: another connection holds the database for now.
          5, 6 -> {
            check(++busy <= BUSY_RETRIES) { "Phone logs are busy. Try exporting again." }
            Thread.sleep(10)
          }
          else -> error("Phone log backup failed ($result).")
        }
      }
    } catch (error: Throwable) {
      backup.finish()
      throw error
    }
    val finished = backup.finish()
    check(finished == 0) { "Phone log backup failed ($finished)." }
  }

  /** Writes the pieces in order as UTF-8; progress counts bytes. */
  fun json(pieces: List<String>, output: OutputStream, job: DriftExportJob) {
    val bytes = pieces.map { it.toByteArray(Charsets.UTF_8) }
    job.total = bytes.sumOf { it.size.toLong() }
    for (piece in bytes) {
      job.check()
      output.write(piece)
      job.completed += piece.size
    }
  }
}

package app.inmost.feedback

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * The reports waiting to go out: one JSON file each, with a `.tries` file beside it counting
 * the failed sends.
 */
class FeedbackOutbox(private val directory: File) {

  /**
   * Stores a report and returns the name it went in under, which every other call needs to
   * find it again.
   *
   * [claimed] runs once the name is chosen and before the report is written under it.
   *
   * Null means the report was not kept.
   */
  @Synchronized
  fun stash(id: String, body: String, claimed: (String) -> Unit = {}): String? {
    return try {
      // A write cut short before its rename leaves a .tmp behind; clear those first.
      directory.mkdirs()
      directory.listFiles { file -> file.name.endsWith(TEMP) }
        .orEmpty()
        .forEach { it.delete() }

      // Make room for the new report: the oldest go until at most CAP - 1 remain.
      val keep = files()
      // maxOf avoids a negative count, which take rejects. With 25 stored, the 6 oldest go: 19
      // remain, plus the new one makes 20.
      keep.take(maxOf(0, keep.size - (CAP - 1)))
        .forEach { forget(it.nameWithoutExtension) }

      val key = freeKey(id, body)
      // Runs before the write; if that fails, the name was handed out but holds nothing.
      claimed(key)
      val temp = File(directory, key + TEMP)
      // If this throws, the .tmp waits for the next stash to clear it.
      temp.writeText(body)
      if (temp.renameTo(File(directory, key + SUFFIX))) {
        // A stored report starts without any counted tries.
        tries(key).delete()
        key
      } else {
        temp.delete()
        null
      }
    } catch (failure: IOException) {
      null
    }
  }

  /**
   * The key the new report goes under: [id] if nothing is stored there, otherwise the first of
   * `id`, `id-2`, `id-3`, ... that is free or already holds the same body.
   */
  private fun freeKey(id: String, body: String): String {
    if (!File(directory, id + SUFFIX).exists()) return id
    var number = 1
    while (true) {
      // Number 1 is id itself, so an identical stored body is reused, not copied.
      val candidate = if (number == 1) id else "$id-$number"
      val taken = !File(directory, candidate + SUFFIX).exists() ||
        readSafely(File(directory, candidate + SUFFIX)) == body
      if (taken) return candidate
      number++
    }
  }

  /**
   * Everything waiting, oldest first. Files that cannot be read or do not hold a JSON object
   * are removed here instead of being returned.
   */
  @Synchronized
  fun queued(): List<QueuedReport> = files().mapNotNull { file ->
    val body = try {
      file.readText()
    } catch (failure: IOException) {
      forget(file.nameWithoutExtension)
      return@mapNotNull null
    }
    if (!isReport(body)) {
      forget(file.nameWithoutExtension)
      return@mapNotNull null
    }
    QueuedReport(
      file.nameWithoutExtension,
      body,
      file.lastModified(),
      attempts(file.nameWithoutExtension),
    )
  }

  /** Counts a failed try and returns the new count. */
  @Synchronized
  fun attempted(id: String): Int {
    val next = attempts(id) + 1
    try {
      tries(id).writeText(next.toString())
    } catch (failure: IOException) {
      // The count is lost, but the report itself stays stored.
    }
    // Returned even if the write failed, so the next call can return the same number.
    return next
  }

  /**
   * The stored reports, oldest first; `.tries` and `.tmp` files are left out.
   */
  private fun files(): List<File> = directory
    .listFiles { file -> file.isFile && file.name.endsWith(SUFFIX) }
    .orEmpty()
    .sortedBy { it.lastModified() }

  /** Removes a report together with its try count. */
  @Synchronized
  fun forget(id: String) {
    File(directory, id + SUFFIX).delete()
    tries(id).delete()
  }

  private fun attempts(id: String): Int =
    try {
      // A missing file throws too, so no count and an unparsable count both read as 0.
      tries(id).readText().trim().toIntOrNull() ?: 0
    } catch (failure: IOException) {
      0
    }

  private fun readSafely(file: File): String? =
    try { file.readText() } catch (failure: IOException) { null }

  private fun tries(id: String) = File(directory, id + TRIES)

  private fun isReport(body: String): Boolean =
    try {
      JSONObject(body)
      true
    } catch (failure: JSONException) {
      false
    }

  companion object {
    /** The most reports kept at once, counting the one just stored. */
    const val CAP = 20
    const val DIR = "feedback-outbox"

    private const val SUFFIX = ".json"
    private const val TEMP = ".json.tmp"
    private const val TRIES = ".tries"

    fun of(context: Context) = FeedbackOutbox(File(context.applicationContext.filesDir, DIR))
  }
}

package app.inmost.engines

import android.content.Context
import java.io.File

/**
 * Where a model lives, and the memory that it finished downloading.
 *
 * `.verified` holds the model id; what matters is its modification time, the moment
 * the last file finished verifying. A file newer than that does not count as installed.
 */
class ModelStore(
    val root: File,
) {
    /** A bundled set lives in the legacy bundled directory. */
    fun dir(model: ModelSet): File = File(root, if (model.bundled) LEGACY_BUNDLED else model.id)

    fun installed(model: ModelSet): Boolean {
        if (model.bundled) return true
        // Checked before the disk, so such a set is never installed, whatever its directory holds.
        if (model.cloud || model.source == null) return false
        val dir = dir(model)
        val stamp = marker(dir)
        // Without the marker, files never count as installed, even at the right sizes.
        if (!stamp.exists()) return false
        val since = stamp.lastModified()
        // An empty file list passes all(), so such a set counts as installed once its marker
        // exists.
        return model.files.all { present(File(dir, it.name), it, since) }
    }

    /**
     * A file is present only if its size matches the pin and it is no newer than the
     * verification. It is not re-hashed here.
     */
    private fun present(
        file: File,
        spec: ModelFile,
        verifiedAt: Long,
    ) = file.isFile &&
        file.length() == spec.bytes &&
        // Not newer than the verification itself.
        file.lastModified() <= verifiedAt

    /**
     * Deletes every stranded half-download under the root and returns how many were removed.
     */
    fun sweepParts(): Int =
        root.listFiles().orEmpty().sumOf { dir ->
            dir.listFiles { f -> f.isFile && f.name.endsWith(ModelStore.PART) }
                ?.count { it.delete() } ?: 0
        }

    /** The ids of every installed model. */
    fun installedIds(): Set<String> = Models.all.filter { installed(it) }.map { it.id }.toSet()

    private fun marker(dir: File) = File(dir, VERIFIED)

    /** Written by the installer after the last file verified. */
    internal fun markVerified(model: ModelSet) {
        val dir = dir(model).apply { mkdirs() }
        // Written after the last file is renamed into place, so its modification time is not
        // earlier than any file's. A file replaced afterwards reads as newer, and the set stops
        // counting as installed.
        marker(dir).writeText(model.id)
    }

    companion object {
        const val VERIFIED = ".verified"

        /** Suffix of a download in progress. */
        const val PART = ".part"

        /** Directory of the bundled set. */
        private const val LEGACY_BUNDLED = "whisper-tiny.en"

        /**
         * Models live in a models directory inside the app's internal files directory.
         */
        fun of(context: Context): ModelStore = ModelStore(File(context.applicationContext.filesDir, "models"))
    }
}

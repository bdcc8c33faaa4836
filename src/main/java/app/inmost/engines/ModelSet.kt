package app.inmost.engines

/** A downloadable speech model, resolved into concrete files. */
interface ModelSet {
    /**
     * Used as the directory name under the store root and as the text of the .verified marker, so
     * it has to be a valid file name.
     */
    val id: String

    /** The files to fetch. Empty means this one does not fetch itself. */
    val files: List<ModelFile>

    /** Total size of all files in the set. */
    val bytes: Long get() = files.sumOf { it.bytes }

    /** True for a set that is not downloaded to the phone. Defaults to false. */
    val cloud: Boolean get() = false

    /**
     * Set when the model ships with the app instead of being fetched. A bundled set always counts as installed.
     */
    val bundled: Boolean get() = false

    /** Base URL holding this set's files, for a set that fetches. Null when there is nothing to fetch. */
    val source: String?

    /**
     * The one place a file's name becomes a URL. A set without a source has nothing to fetch.
     */
    fun fileUrl(file: ModelFile): String? = source?.let { "$it/${file.name}" }
}

package app.inmost.rewrite

import app.inmost.engines.ModelFile
import app.inmost.engines.ModelSet

/**
 * One on-phone rewrite model from [RewriteModelCatalog]: a single pinned weights file, fetched
 * from [source], which is already that file's full URL.
 *
 * @param score how many of the 24 test takes it tidies; null when not measured.
 */
class RewriteModel(
    override val id: String,
    displayName: String,
    artifact: ModelFile,
    val contextTokens: Int,
    override val source: String,
    licenseNotice: String,
    val score: Int?,
) : ModelSet {
    val name: String = displayName
    val file: ModelFile = artifact
    val notice: String = licenseNotice

    override val files: List<ModelFile> = listOf(artifact)

    /** [source] names the file itself, so nothing is appended to it. */
    override fun fileUrl(file: ModelFile): String = source
}

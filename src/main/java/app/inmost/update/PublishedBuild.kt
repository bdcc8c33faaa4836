package app.inmost.update

/**
 * Сборка, описанная в `android.json` и пропущенная [PublishedManifest].
 *
 * @property apkUrl всегда начинается с `https://`: это проверил [PublishedManifest.parse].
 */
data class PublishedBuild(
    val versionCode: Int,
    val version: String,
    val apkUrl: String,
    val sha256: String,
    val size: Long,
) {

    /**
     * This is strictly greater, so an equal versionCode is not an update.
     */
    fun newerThan(installed: Int): Boolean = versionCode > installed
}

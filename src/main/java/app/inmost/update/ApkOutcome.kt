package app.inmost.update

import java.io.File

/** How an APK download ended ([ApkDownload.to]). */
sealed interface ApkOutcome {
    /** Nothing usable arrived: no connection, an error status, an empty file or a failed rename. */
    data object Failed : ApkOutcome

    /** The file arrived but its sha256 is not the published one. */
    data object WrongHash : ApkOutcome

    /** The checked APK, ready for the installer. */
    data class Ready(val file: File) : ApkOutcome
}

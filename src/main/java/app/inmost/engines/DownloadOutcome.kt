package app.inmost.engines

import java.io.File

/**
 * How a model download resolved: either the directory it landed in, or a
 * failure with a sentence describing it and flags classifying the cause.
 */
sealed interface DownloadOutcome {
    /** The download finished; [dir] holds the model's files. */
    data class Ready(val dir: File) : DownloadOutcome

    /**
     * The download did not finish. [sentence] describes what went wrong;
     * [network] marks a network problem; [changed] marks files whose content
     * changed. Neither flag set means any other failure.
     */
    data class Failed(
        val sentence: String,
        val network: Boolean = false,
        val changed: Boolean = false,
    ) : DownloadOutcome
}

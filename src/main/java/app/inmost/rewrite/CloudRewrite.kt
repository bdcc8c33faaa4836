package app.inmost.rewrite

import app.inmost.cloud.CloudClient
import app.inmost.cloud.CloudCredential

/** Tidies with the provider a person's own key reaches. */
class CloudRewrite(
    private val credential: CloudCredential,
    /** The network call. */
    private val call: (spoken: String, credential: CloudCredential, deadlineMs: Int) -> CloudClient.Answer<CloudClient.Rewritten>,
    private val log: (String) -> Unit = {},
) : RewriteEngine {

    // Example: a waitMs of 4_000 gives the request a 5_000 ms deadline.
    override fun tidy(text: String, waitMs: Long): RewriteResult {
        // The request gets a second of slack beyond what the caller waits.
        val deadlineMs = (waitMs + REQUEST_SLACK_MS).toInt()

        return when (val answer = call(text, credential, deadlineMs)) {
            is CloudClient.Answer.Ok -> {
                // The answer is trimmed first, so a whitespace-only answer counts as nothing.
                val candidate = answer.value.text.trim()
                if (candidate.isEmpty()) {
                    RewriteResult.kept(text, RewriteResult.empty)
                } else {
                    // The candidate is checked against the prompt built from the original. Only a
                    // Text verdict replaces the transcript and carries the model name.
                    when (val verdict = RewriteStyleGuard.verdict(
                        candidate,
                        RewritePrompt.text(text),
                        RewriteStyle.Guard.sameWords,
                    )) {
                        is RewriteStyleGuard.Verdict.Text ->
                            RewriteResult(text = verdict.text, model = answer.value.model)
                        is RewriteStyleGuard.Verdict.Empty ->
                            RewriteResult.kept(text, RewriteResult.empty)
                        is RewriteStyleGuard.Verdict.Refused -> {
                            // The refusal's sentence goes only to the log. The notice stays
                            // general.
                            log("the cloud answer was refused as plain: ${verdict.refusal.sentence}")
                            RewriteResult.kept(text, RewriteResult.refused)
                        }
                    }
                }
            }

            // Every failure keeps the words. The notice names what happened and what was kept.
            is CloudClient.Answer.Failed -> {
                // The failure's name goes to the log, and its sentence(false) opens the notice.
                log("rewrite refused: ${answer.failure.name}")
                RewriteResult.kept(text, "${answer.failure.sentence(false)} The transcript is as it was heard.")
            }
        }
    }

    private companion object {
        /** Added to the caller's wait to make the request's deadline. */
        const val REQUEST_SLACK_MS = 1_000L
    }
}

package app.inmost.rewrite

import app.inmost.engines.ModelFile
import app.inmost.engines.Models

/**
 * The models that can be downloaded and used for an on-device rewrite. Ordering here is the order
 * the picker shows.
 *
 * [score] is how many of the 24 test takes a model tidies; a model with no score has not been
 * measured. Every row is pinned to an exact artifact by size and SHA-256.
 */
object RewriteModelCatalog {

    /** The shipped default. */
    const val LFM_ID = "lfm2.5-230m-instruct-q4_0"

    /** Shown on a row that has not been scored yet, rather than a number that was never measured. */
    const val NO_SCORE = "No score yet"

    /**
     * The default row and the best scored at 11 of 24. The byte count and the hash pin one exact
     * file, so replacing the file means updating both together.
     */
    val lfm: RewriteModel =
        row(
            LFM_ID,
            "LFM2.5 230M",
            "LFM2.5-230M-Q4_0.gguf",
            149080928,
            "430fbec5b1b355e9bb12cd0638c9f2a8f21fedd6eafb4103e42c7e88887daa73",
            32768,
            "https://huggingface.co/LiquidAI/LFM2.5-230M-GGUF/resolve/main/LFM2.5-230M-Q4_0.gguf",
            "LFM2.5 230M is provided under the LFM Open License v1.0. The license text ships with the model at huggingface.co/LiquidAI/LFM2.5-230M-GGUF.",
            score = 11,
        )

    val gemma: RewriteModel =
        row(
            "gemma-3-270m-it-q4_0-app",
            "Gemma 3 270M",
            "gemma-3-270m-it-Q4_0.gguf",
            241574944,
            "e479ea2962bdcdc7e6321b91148b9ac2f516f649e0921412561d4936aadef158",
            32768,
            "https://huggingface.co/unsloth/gemma-3-270m-it-GGUF/resolve/main/gemma-3-270m-it-Q4_0.gguf",
            "Gemma 3 270M is provided under and subject to the Gemma Terms of Use found at ai.google.dev/gemma/terms. The terms travel with the model at huggingface.co/unsloth/gemma-3-270m-it-GGUF.",
            score = 4,
        )

    /** Scored 3 of 24, lower than the 230M. */
    val lfm350: RewriteModel =
        row(
            "lfm2.5-350m-instruct-q4_k_m",
            "LFM2.5 350M",
            "LFM2.5-350M-Q4_K_M.gguf",
            229312224,
            "7e6f72643caafc9a68256686638c4d7916f2cec76d1df478d4c3ddcd95a6aed4",
            128000,
            "https://huggingface.co/LiquidAI/LFM2.5-350M-GGUF/resolve/main/LFM2.5-350M-Q4_K_M.gguf",
            "LFM2.5 350M is provided under the LFM Open License v1.0. The license text ships with the model at huggingface.co/LiquidAI/LFM2.5-350M-GGUF.",
            score = 3,
        )

    /**
     * Its 8192-token window is the smallest in the catalog, still larger than
     * [RewritePrompt.CONTEXT_TOKENS].
     */
    val smollm: RewriteModel =
        row(
            "smollm2-360m-instruct-q4_k_m",
            "SmolLM2 360M",
            "SmolLM2-360M-Instruct-Q4_K_M.gguf",
            270590880,
            "2fa3f013dcdd7b99f9b237717fa0b12d75bbb89984cc1274be1471a465bac9c2",
            8192,
            "https://huggingface.co/bartowski/SmolLM2-360M-Instruct-GGUF/resolve/main/SmolLM2-360M-Instruct-Q4_K_M.gguf",
            "SmolLM2 360M is provided under the Apache License, Version 2.0 (Apache-2.0). The license text ships with the model at huggingface.co/HuggingFaceTB/SmolLM2-360M-Instruct-GGUF.",
            score = 1,
        )

    /**
     * A score of 0 is a measurement, not a missing one: [scoreLabel] words it as "tidied none",
     * while null would read [NO_SCORE].
     */
    val qwen3: RewriteModel =
        row(
            "qwen3-0.6b-q4_k_m",
            "Qwen3 0.6B",
            "Qwen3-0.6B-Q4_K_M.gguf",
            396705472,
            "ac2d97712095a558e31573f62f466a3f9d93990898b0ec79d7c974c1780d524a",
            40960,
            "https://huggingface.co/unsloth/Qwen3-0.6B-GGUF/resolve/main/Qwen3-0.6B-Q4_K_M.gguf",
            "Qwen3 0.6B is provided under the Apache License, Version 2.0 (Apache-2.0). The license text ships with the model at huggingface.co/Qwen/Qwen3-0.6B-GGUF.",
            score = 0,
        )

    /**
     * Picker order, and the only list [byId] searches. A saved id that is no longer listed falls
     * back to [chosen] through [picked].
     */
    val all: List<RewriteModel> = listOf(lfm, gemma, lfm350, smollm, qwen3)

    /** What a user with no choice made yet is assigned. */
    val chosen: RewriteModel = lfm

    /**
     * Size and hash go into a single WEIGHTS [ModelFile], so every row is a one-file model. A null
     * score marks a row not yet measured.
     */
    private fun row(
        id: String,
        name: String,
        file: String,
        bytes: Long,
        sha256: String,
        contextTokens: Int,
        source: String,
        licenseNotice: String,
        score: Int?,
    ) = RewriteModel(
        id = id,
        displayName = name,
        artifact = ModelFile(ModelFile.Role.WEIGHTS, file, bytes, sha256),
        contextTokens = contextTokens,
        source = source,
        licenseNotice = licenseNotice,
        score = score,
    )

    /**
     * Exact, case-sensitive match. A null id matches no row, and with duplicate ids the earlier
     * row wins.
     */
    fun byId(id: String?): RewriteModel? = all.firstOrNull { it.id == id }

    /** What the picker shows under a rewrite model's name: size, score and state. */
    fun line(
        model: RewriteModel,
        state: String,
    ): String = "${Models.sizeLabel(model.bytes)} · ${scoreLabel(model.score)} · $state"

    /** The state word on a rewrite row: ready, downloading with a percentage, or not installed. */
    fun state(
        model: RewriteModel,
        installed: Boolean,
        downloading: Float?,
    ): String =
        when {
            // Checked before progress, so an installed model reads Ready even if a download
            // fraction is still passed.
            installed -> "Ready"
            // Clamped, then truncated: 0.456 shows 45%, 1.3 shows 100%, -0.1 shows 0%.
            downloading != null -> "Downloading ${(downloading.coerceIn(0f, 1f) * 100).toInt()}%"
            else -> "Not installed"
        }

    /**
     * "tidies 11 of 24 takes". A zero is not "no score yet": it is a measured answer, so it gets its
     * own wording.
     */
    fun scoreLabel(score: Int?): String =
        when (score) {
            null -> NO_SCORE
            0 -> "tidied none of ${RewriteGate.rows} takes"
            else -> "tidies $score of ${RewriteGate.rows} takes"
        }

    /** The exact model for [id], falling back to the default for unknown or removed ids. */
    fun picked(id: String?): RewriteModel = byId(id) ?: chosen
}

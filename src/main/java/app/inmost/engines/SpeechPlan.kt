package app.inmost.engines

import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig

import java.io.File

/**
 * Turns a model record into the sherpa-onnx configuration that runs it.
 *
 * The recogniser is configured by model family, which decides which file roles
 * exist. Three families, two ways of listening:
 *
 *  - **Whisper** (one-shot). Needs encoder + decoder.
 *
 *  - **NeMo transducer** (one-shot). Needs encoder + decoder + joiner.
 *
 *  - **Zipformer transducer** (streaming) - reads while you speak instead of
 *    decoding a finished take. Needs encoder + decoder + joiner.
 *
 * Any other family is refused with a sentence saying why.
 */
object SpeechPlan {

    /** Threads each recogniser runs on. */
    private const val THREADS = 4

    /**
     * Families that stream - read while you speak instead of decoding a
     * whole take at the end. A separate shape of config, not a variant.
     */
    private val ONLINE = setOf("zipformer2")

    /** Whether the family listens while it is talked to. */
    fun streams(family: String): Boolean = family in ONLINE

    /**
     * Tokens are checked before the family, so a model of an unknown family that also lacks tokens
     * is refused for the missing file, not for its family.
     */
    fun build(model: VoiceModel, dir: File): Result {
        // Every family states the vocabulary, so resolve it once.
        val tokens = model.file(ModelFile.Role.TOKENS)
            ?: return missing(model, ModelFile.Role.TOKENS)

        // Streaming families leave here and never reach the when below; online() treats every one
        // of them as a transducer.
        if (streams(model.family)) return online(model, dir, tokens)

        val models = when (model.family) {
            "whisper" -> {
                // Roles are checked in order and only the first missing one is named, so a Whisper
                // model lacking both files is refused for its encoder.
                val encoder = model.file(ModelFile.Role.ENCODER)
                    ?: return missing(model, ModelFile.Role.ENCODER)
                val decoder = model.file(ModelFile.Role.DECODER)
                    ?: return missing(model, ModelFile.Role.DECODER)

                // Only each file's name is joined to dir, so every file must sit directly in dir.
                OfflineModelConfig(
                    whisper = OfflineWhisperModelConfig(
                        encoder = File(dir, encoder.name).absolutePath,
                        decoder = File(dir, decoder.name).absolutePath,
                        language = model.language,
                        // Transcribe in the spoken language, not translate.
                        task = "transcribe",
                    ),
                    tokens = File(dir, tokens.name).absolutePath,
                    numThreads = THREADS,
                    debug = false,
                    provider = "cpu",
                    modelType = model.family,
                )
            }

            "nemo_transducer" -> {
                // Encoder, decoder, joiner in that order; a missing joiner is reported only once
                // the other two are found.
                val encoder = model.file(ModelFile.Role.ENCODER)
                    ?: return missing(model, ModelFile.Role.ENCODER)
                val decoder = model.file(ModelFile.Role.DECODER)
                    ?: return missing(model, ModelFile.Role.DECODER)
                val joiner = model.file(ModelFile.Role.JOINER)
                    ?: return missing(model, ModelFile.Role.JOINER)

                // No language is passed for this family.
                OfflineModelConfig(
                    transducer = OfflineTransducerModelConfig(
                        encoder = File(dir, encoder.name).absolutePath,
                        decoder = File(dir, decoder.name).absolutePath,
                        joiner = File(dir, joiner.name).absolutePath,
                    ),
                    tokens = File(dir, tokens.name).absolutePath,
                    numThreads = THREADS,
                    debug = false,
                    provider = "cpu",
                    modelType = model.family,
                )
            }

            // Refused, with a reason naming the family and the model.
            else -> return Result.Refused(
                "This build cannot run ${model.family} models, so it cannot " +
                    "hear with ${model.name}.",
            )
        }

        // 80-dimensional features at 16 kHz, the same values the streaming plan uses and the rate
        // StreamingSpeech declares when it hands audio over.
        return Result.Ready(
            OfflineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = LocalSpeech.SAMPLE_RATE, featureDim = 80),
                modelConfig = models,
            ),
        )
    }

    /**
     * A streaming plan.
     *
     * The file roles are the one-shot transducer's too - encoder, decoder and
     * joiner. So this changes the *shape* of the config (recognizer vs online
     * recognizer) and nothing about how files are found.
     *
     * Endpoint detection is on, so the stream can mark where an utterance
     * ends.
     */
    private fun online(
        model: VoiceModel,
        dir: File,
        tokens: ModelFile,
    ): Result {
        // Same order as the one-shot transducer, so a model lacking a file is refused with the
        // same sentence either way.
        val encoder = model.file(ModelFile.Role.ENCODER)
            ?: return missing(model, ModelFile.Role.ENCODER)
        val decoder = model.file(ModelFile.Role.DECODER)
            ?: return missing(model, ModelFile.Role.DECODER)
        val joiner = model.file(ModelFile.Role.JOINER)
            ?: return missing(model, ModelFile.Role.JOINER)

        return Result.Streaming(
            OnlineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = LocalSpeech.SAMPLE_RATE, featureDim = 80),
                modelConfig = OnlineModelConfig(
                    transducer = OnlineTransducerModelConfig(
                        encoder = File(dir, encoder.name).absolutePath,
                        decoder = File(dir, decoder.name).absolutePath,
                        joiner = File(dir, joiner.name).absolutePath,
                    ),
                    tokens = File(dir, tokens.name).absolutePath,
                    numThreads = THREADS,
                    debug = false,
                    provider = "cpu",
                    modelType = model.family,
                ),
                decodingMethod = "greedy_search",
                // Three rules: 2.4 s of silence with nothing decoded, 1.2 s
                // of silence after speech, or 20 s of utterance regardless
                // of silence.
                endpointConfig = EndpointConfig(
                    rule1 = EndpointRule(false, 2.4f, 0.0f),
                    rule2 = EndpointRule(true, 1.2f, 0.0f),
                    rule3 = EndpointRule(false, 0.0f, 20.0f),
                ),
                enableEndpoint = true,
            ),
        )
    }

    /**
     * The role name is lowercased into the sentence: a model named "Small" without Role.JOINER
     * gives "Small is missing its joiner file, so it cannot be used."
     */
    private fun missing(
        model: VoiceModel,
        role: ModelFile.Role,
    ): Result = Result.Refused(
        "${model.name} is missing its ${role.name.lowercase()} file, so it " +
            "cannot be used.",
    )

    /**
     * Ready and Streaming carry different config types, so callers branch on the variant; Refused
     * carries a finished sentence naming the model.
     */
    sealed interface Result {
        data class Ready(val config: OfflineRecognizerConfig) : Result
        data class Refused(val sentence: String) : Result
        data class Streaming(val config: OnlineRecognizerConfig) : Result
    }
}

// Stand-in for sherpa-onnx's offline (whole-take) recognizer API (package com.k2fsa.sherpa.onnx),
// which no registry serves. No native library is loaded: it hears by the plain rule in Hearing.kt.
package com.k2fsa.sherpa.onnx

data class OfflineWhisperModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val language: String = "en",
    val task: String = "transcribe",
)

data class OfflineTransducerModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val joiner: String = "",
)

data class OfflineModelConfig(
    val whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
    val transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
    val modelType: String = "",
)

data class OfflineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

data class OfflineRecognizerResult(val text: String)

/** Decodes a whole take. Throws when a model file the config names is missing. */
class OfflineRecognizer(config: OfflineRecognizerConfig) {
    private val tokens = config.modelConfig.run {
        loadTokens(
            tokens,
            listOf(whisper.encoder, whisper.decoder, transducer.encoder, transducer.decoder, transducer.joiner),
        )
    }

    fun createStream(): OfflineStream = OfflineStream(Hearing(tokens))

    fun decode(stream: OfflineStream) = with(stream.hearing) {
        while (waiting()) step()
        close()
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.hearing.text)
}

/** One take's audio. */
class OfflineStream internal constructor(internal val hearing: Hearing) {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) = hearing.accept(samples, sampleRate)

    fun release() {}
}

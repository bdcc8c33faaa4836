// Stand-in for sherpa-onnx's streaming recognizer API (package com.k2fsa.sherpa.onnx), which no
// registry serves. No native library is loaded: it hears by the plain rule in Hearing.kt, one frame
// per decode, so words appear as each voiced stretch ends.
package com.k2fsa.sherpa.onnx

data class OnlineTransducerModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val joiner: String = "",
)

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
    val modelType: String = "",
)

data class EndpointRule(
    val mustContainNonSilence: Boolean,
    val minTrailingSilence: Float,
    val minUtteranceLength: Float,
)

data class EndpointConfig(
    val rule1: EndpointRule = EndpointRule(false, 2.4f, 0.0f),
    val rule2: EndpointRule = EndpointRule(true, 1.4f, 0.0f),
    val rule3: EndpointRule = EndpointRule(false, 0.0f, 20.0f),
)

data class OnlineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val decodingMethod: String = "greedy_search",
    val endpointConfig: EndpointConfig = EndpointConfig(),
    val enableEndpoint: Boolean = true,
)

data class OnlineRecognizerResult(val text: String)

/** Decodes audio as it arrives. Throws when a model file the config names is missing. */
class OnlineRecognizer(config: OnlineRecognizerConfig) {
    private val tokens = config.modelConfig.run {
        loadTokens(tokens, listOf(transducer.encoder, transducer.decoder, transducer.joiner))
    }

    fun createStream(): OnlineStream = OnlineStream(Hearing(tokens))

    /** A frame waits, or the input has finished with a stretch still open. */
    fun isReady(stream: OnlineStream): Boolean =
        stream.hearing.waiting() || (stream.finished && stream.hearing.open)

    fun decode(stream: OnlineStream) = with(stream.hearing) { if (waiting()) step() else close() }

    fun getResult(stream: OnlineStream): OnlineRecognizerResult = OnlineRecognizerResult(stream.hearing.text)
}

/** One take's audio as it arrives. */
class OnlineStream internal constructor(internal val hearing: Hearing) {
    internal var finished = false
        private set

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) = hearing.accept(samples, sampleRate)

    fun inputFinished() {
        finished = true
    }

    fun release() {}
}

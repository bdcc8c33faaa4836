// Stand-in for sherpa-onnx's Kotlin API (package com.k2fsa.sherpa.onnx), which no registry serves.
// Plain Kotlin, no native library: only the members Inmost calls.
package com.k2fsa.sherpa.onnx

/** The audio features a recognizer reads. */
data class FeatureConfig(
    val sampleRate: Int = 16000,
    val featureDim: Int = 80,
)

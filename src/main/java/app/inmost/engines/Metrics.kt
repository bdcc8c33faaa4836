/*
 * Metrics holds a fixed catalog of six speech engines, each row pairing download details with
 * benchmark figures and user-facing text. The download details are a base address, the total
 * bytes, and per-file names, sizes and SHA-256 hashes by role. ModelCheck.verify compares files on
 * disk against those sizes and hashes. Each word error rate and real time factor is declared once
 * as a private value and feeds both its row and the id-keyed maps wordErrorRate and
 * realtimeFactor. row looks a row up by id, and accuracy turns a word error rate into percent
 * correct, so 1.28 gives 98.72. Nothing in the object is mutable, and its lists and maps are built
 * when the object is first used.
 */
package app.inmost.engines

/** Benchmark numbers for each engine on offer.
 *
 *  Every row carries where its word error rate came from, on which test set
 *  and when, with a link, and how long a phone took on the same clips.
 */
object Metrics {

    /** The test set every row's word error rate was measured on. */
    const val benchmarkSet = "LibriSpeech test-clean"

    /**
     * Word error rates are percentages on benchmarkSet, where lower is better. Each value is read
     * twice, by its row and by wordErrorRate, so editing it here changes both at once.
     */
    private val parakeetWer = 1.28
    /**
     * Real time factors are decode time over audio length, where lower is faster: 0.085 means ten
     * seconds of audio decode in about 0.85 seconds. Each row's phoneSpeed is typed separately,
     * yet in every row it sits within 0.1 of the inverse: 1 / 0.085 ≈ 11.76 against 11.7, and 1 /
     * 0.769 ≈ 1.30 against 1.3. Nothing links the two, so a changed factor needs its phoneSpeed
     * edited by hand.
     */
    private val parakeetRtf = 0.085
    /**
     * This row is the only one with a non-null ramMb, 8192, and the only one whose languageCount
     * is above 1, at 99. It still reports languageCode "en", like every other row.
     */
    private val whisperLargeWer = 2.13
    private val whisperLargeRtf = 0.769
    private val whisperSmallWer = 3.1
    private val whisperSmallRtf = 0.594
    /**
     * 3.2 is only 0.1 above whisperSmallWer. This is the one rate whose werSource is a run of
     * these exact files, not a published table or leaderboard.
     */
    private val zipformerWer = 3.2
    private val zipformerRtf = 0.137
    /**
     * 4.2 minus whisperSmallWer's 3.1 gives the "a point better" quoted in the small row's
     * tradeOff. That text is written by hand, so it does not follow a change to either rate.
     */
    private val whisperBaseWer = 4.2
    private val whisperBaseRtf = 0.202
    /**
     * At 0.086 this is within 0.001 of parakeetRtf, so the rows with the highest and lowest error
     * rates decode at nearly the same speed.
     */
    private val whisperTinyWer = 5.6
    private val whisperTinyRtf = 0.086

    /**
     * Rows are listed in ascending word error rate, from 1.28 to 5.6, and nothing sorts them, so a
     * changed rate leaves the order as written. In every row, totalBytes equals the sum of its
     * files' bytes: 652,282,309 + 7,257,753 + 1,739,080 + 9,384 = 661,288,526. Because the total
     * is typed rather than computed, adding or resizing a file means updating it too. Only the two
     * transducer rows list a JOINER file. The three English-only whisper rows share one tokens
     * size and hash under different file names. The map keys below repeat these id strings, so
     * renaming an id means renaming its keys as well.
     */
    val rows: List<EngineRow> = listOf(
        EngineRow(
            id = "parakeet-tdt-0.6b-v2",
            name = "Parakeet TDT 0.6B v2",
            developer = "NVIDIA",
            arch = "nemo_transducer",
            license = "CC-BY-4.0",
            attribution = "NVIDIA Parakeet TDT 0.6B v2, by NVIDIA, licensed CC-BY-4.0 " +
                "(https://creativecommons.org/licenses/by/4.0/). Int8 export by csukuangfj.",
            languageCode = "en",
            languageName = "English",
            languageCount = 1,
            modelBase = "https://huggingface.co/csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v2-int8/resolve/main",
            totalBytes = 661_288_526L,
            files = listOf(
                ModelFile(ModelFile.Role.ENCODER, "encoder.int8.onnx", 652_282_309L,
                    "92a10bd9c23936ea0566c29f963bc57c2a5df4261b6a8921c39abea66557ca8b"),
                ModelFile(ModelFile.Role.DECODER, "decoder.int8.onnx", 7_257_753L,
                    "4d097bae3bac5c96018d5293ba39f1b657296102b142affda40378f38b020f41"),
                ModelFile(ModelFile.Role.JOINER, "joiner.int8.onnx", 1_739_080L,
                    "77a29f3e5ac7d37074e0af465391b80f314015d5b97f0f90c6c7767f1d56f428"),
                ModelFile(ModelFile.Role.TOKENS, "tokens.txt", 9_384L,
                    "ec182b70dd42113aff6c5372c75cac58c952443eb22322f57bbd7f53977d497d"),
            ),
            wer = parakeetWer,
            werSource = "Hugging Face Open ASR Leaderboard, LS Clean column",
            werSet = benchmarkSet,
            werDate = "2026-10-21",
            werSourceUrl = "https://huggingface.co/spaces/hf-audio/open_asr_leaderboard",
            rtf = parakeetRtf,
            phoneSpeed = 11.7,
            phoneMeasuredOn =
                "measured on a phone, Google Pixel 10 Pro, sustained after " +
                    "~40 min of decoding, LibriSpeech test-clean, the Mac's first 10 clips, " +
                    "2026-11-04",
            released = "2025-04-15",
            ramMb = null,
            tradeOff = "The most accurate engine here, and the only one that can use the words " +
                "you add.",
        ),

        EngineRow(
            id = "whisper-large-v3-turbo",
            name = "Whisper Large v3 Turbo",
            developer = "OpenAI",
            arch = "whisper",
            license = "MIT",
            attribution = "",
            languageCode = "en",
            languageName = "99 languages",
            languageCount = 99,
            modelBase = "https://huggingface.co/csukuangfj/sherpa-onnx-whisper-turbo/resolve/main",
            totalBytes = 1_036_613_791L,
            files = listOf(
                ModelFile(ModelFile.Role.ENCODER, "turbo-encoder.int8.onnx", 674_716_297L,
                    "b02dcdf54f348741e93fe732b67d933c8dcb6735655f710640143081db38878b"),
                ModelFile(ModelFile.Role.DECODER, "turbo-decoder.int8.onnx", 361_080_764L,
                    "20accd02388482eb3a46bd615631adfdc85e1eb2c7db9ea3f02a40ffe6b81547"),
                ModelFile(ModelFile.Role.TOKENS, "turbo-tokens.txt", 816_730L,
                    "b34b360dbb493e781e479794586d661700670d65564001f23024971d1f2fa126"),
            ),
            wer = whisperLargeWer,
            werSource = "Hugging Face Open ASR Leaderboard, LS Clean column",
            werSet = benchmarkSet,
            werDate = "2026-10-21",
            werSourceUrl = "https://huggingface.co/spaces/hf-audio/open_asr_leaderboard",
            rtf = whisperLargeRtf,
            phoneSpeed = 1.3,
            phoneMeasuredOn =
                "measured on a phone, Google Pixel 10 Pro, sustained after " +
                    "~40 min of decoding, LibriSpeech test-clean, the Mac's first 10 clips, " +
                    "2026-11-04",
            released = "2024-10-01",
            ramMb = 8192,
            tradeOff = "The most accurate Whisper here, at a gigabyte. Hidden on a phone with " +
                "8 GB or less.",
        ),

        EngineRow(
            id = "whisper-small-en",
            name = "Whisper Small English",
            developer = "OpenAI",
            arch = "whisper",
            license = "MIT",
            attribution = "",
            languageCode = "en",
            languageName = "English",
            languageCount = 1,
            modelBase = "https://huggingface.co/csukuangfj/sherpa-onnx-whisper-small.en/resolve/main",
            totalBytes = 375_501_079L,
            files = listOf(
                ModelFile(ModelFile.Role.ENCODER, "small.en-encoder.int8.onnx", 112_442_483L,
                    "8bdac288f369aa94ee2194059238c465ed82ea9d47ee8fa4a8c0a891873e462f"),
                ModelFile(ModelFile.Role.DECODER, "small.en-decoder.int8.onnx", 262_223_042L,
                    "710ccf890e10f3faa15f51ec346081a2723c9f3adb6e4da81c6573a5a6f877fb"),
                ModelFile(ModelFile.Role.TOKENS, "small.en-tokens.txt", 835_554L,
                    "306cd27f03c1a714eca7108e03d66b7dc042abe8c258b44c199a7ed9838dd930"),
            ),
            wer = whisperSmallWer,
            werSource = "OpenAI Whisper paper, Table 8",
            werSet = benchmarkSet,
            werDate = "2022-12-06",
            werSourceUrl = "https://arxiv.org/abs/2212.04356v1",
            rtf = whisperSmallRtf,
            phoneSpeed = 1.7,
            phoneMeasuredOn =
                "measured on a phone, Google Pixel 10 Pro, sustained after " +
                    "~40 min of decoding, LibriSpeech test-clean, the Mac's first 10 clips, " +
                    "2026-11-04",
            released = "2022-09-26",
            ramMb = null,
            tradeOff = "A point better than base.en for twice the download, and the largest " +
                "Whisper that stays under half a gigabyte.",
        ),

        EngineRow(
            id = "zipformer-streaming",
            name = "Zipformer streaming",
            developer = "k2-fsa",
            arch = "zipformer2",
            license = "Apache-2.0",
            attribution =
                "Streaming Zipformer English (2023-06-26), by k2-fsa (icefall), licensed " +
                    "Apache-2.0 (https://www.apache.org/licenses/LICENSE-2.0). Int8 export by csukuangfj.",
            languageCode = "en",
            languageName = "English",
            languageCount = 1,
            modelBase = "https://huggingface.co/csukuangfj/sherpa-onnx-streaming-zipformer-en-2023-06-26/resolve/main",
            totalBytes = 72_654_782L,
            files = listOf(
                ModelFile(ModelFile.Role.ENCODER, "encoder-epoch-99-avg-1-chunk-16-left-128.int8.onnx",
                    71_083_163L, "563fde436d16cf7607cf408cd6b30909819d03162652ef389c2450ced3f45ac1"),
                ModelFile(ModelFile.Role.DECODER, "decoder-epoch-99-avg-1-chunk-16-left-128.int8.onnx",
                    1_307_236L, "98da299f471e38bb4e1a8df579b8cc9122d6039576a77e357b3c60f17dd83b02"),
                ModelFile(ModelFile.Role.JOINER, "joiner-epoch-99-avg-1-chunk-16-left-128.int8.onnx",
                    259_335L, "d944208d660d67c8d72cd2acaeac971fa5ceb8c80e76c1968148846fedd6e297"),
                ModelFile(ModelFile.Role.TOKENS, "tokens.txt", 5_048L,
                    "49e3c2646595fd907228b3c6787069658f67b17377c60aeb8619c4551b2316fb"),
            ),
            wer = zipformerWer,
            werSource = "Measured in this repo, streaming decode of these files",
            werSet = benchmarkSet,
            werDate = "2026-11-12",
            werSourceUrl = "https://code.example/inmost/blob/main/metrics/hardbench/runs/zipformer-streaming__librispeech-test-clean.json",
            rtf = zipformerRtf,
            phoneSpeed = 7.3,
            phoneMeasuredOn =
                "measured on a phone, Google Pixel 10 Pro, sustained after " +
                    "~40 min of decoding, LibriSpeech test-clean, the Mac's first 10 clips, " +
                    "2026-11-04",
            released = "2023-06-26",
            ramMb = null,
            tradeOff = "The only model that decodes while you speak, so words appear as you say " +
                "them. Its text arrives upper case, so Inmost puts the sentences back.",
        ),

        EngineRow(
            id = "whisper-base-en",
            name = "Whisper Base English",
            developer = "OpenAI",
            arch = "whisper",
            license = "MIT",
            attribution = "",
            languageCode = "en",
            languageName = "English",
            languageCount = 1,
            modelBase = "https://huggingface.co/csukuangfj/sherpa-onnx-whisper-base.en/resolve/main",
            totalBytes = 160_626_066L,
            files = listOf(
                ModelFile(ModelFile.Role.ENCODER, "base.en-encoder.int8.onnx", 29_120_534L,
                    "ef6b936f4c9b1d90a3b68634b60c4ed8576b26172b33c2535ec0e933c9edb823"),
                ModelFile(ModelFile.Role.DECODER, "base.en-decoder.int8.onnx", 130_669_978L,
                    "f7162ad6db2dbef16cfaeaa7f945b9d7dd9c1b8d472f6aca82f2273d185e4d41"),
                ModelFile(ModelFile.Role.TOKENS, "base.en-tokens.txt", 835_554L,
                    "306cd27f03c1a714eca7108e03d66b7dc042abe8c258b44c199a7ed9838dd930"),
            ),
            wer = whisperBaseWer,
            werSource = "OpenAI Whisper paper, Table 8",
            werSet = benchmarkSet,
            werDate = "2022-12-06",
            werSourceUrl = "https://arxiv.org/abs/2212.04356v1",
            rtf = whisperBaseRtf,
            phoneSpeed = 5.0,
            phoneMeasuredOn =
                "measured on a phone, Google Pixel 10 Pro, sustained after " +
                    "~40 min of decoding, LibriSpeech test-clean, the Mac's first 10 clips, " +
                    "2026-11-04",
            released = "2022-09-26",
            ramMb = null,
            tradeOff = "The next size up, downloaded on the phone and checked before it is used.",
        ),

        EngineRow(
            id = "whisper-tiny-en",
            name = "Whisper Tiny English",
            developer = "OpenAI",
            arch = "whisper",
            license = "MIT",
            attribution = "",
            languageCode = "en",
            languageName = "English",
            languageCount = 1,
            modelBase = "https://huggingface.co/csukuangfj/sherpa-onnx-whisper-tiny.en/resolve/main",
            totalBytes = 103_627_191L,
            files = listOf(
                ModelFile(ModelFile.Role.ENCODER, "tiny.en-encoder.int8.onnx", 12_937_772L,
                    "0ce578b827c94a961aacb8fa14b02f096504b337e5c94be37c36238cbe3e8bc6"),
                ModelFile(ModelFile.Role.DECODER, "tiny.en-decoder.int8.onnx", 89_853_865L,
                    "06c0e6ff6348d427e51839219d1c886c18cfdf411e629e33f5e1679bff9c1527"),
                ModelFile(ModelFile.Role.TOKENS, "tiny.en-tokens.txt", 835_554L,
                    "306cd27f03c1a714eca7108e03d66b7dc042abe8c258b44c199a7ed9838dd930"),
            ),
            wer = whisperTinyWer,
            werSource = "OpenAI Whisper paper, Table 8",
            werSet = benchmarkSet,
            werDate = "2022-12-06",
            werSourceUrl = "https://arxiv.org/abs/2212.04356v1",
            rtf = whisperTinyRtf,
            phoneSpeed = 11.6,
            phoneMeasuredOn =
                "measured on a phone, Google Pixel 10 Pro, sustained after " +
                    "~40 min of decoding, LibriSpeech test-clean, the Mac's first 10 clips, " +
                    "2026-11-04",
            released = "2022-09-26",
            ramMb = null,
            tradeOff = "Ships inside the APK, so it works on a fresh install with no network at " +
                "all.",
        ),
    )

    /** Word error rate in percent by engine id. */
    val wordErrorRate: Map<String, Double> = mapOf(
        "parakeet-tdt-0.6b-v2" to parakeetWer,
        "whisper-large-v3-turbo" to whisperLargeWer,
        "whisper-small-en" to whisperSmallWer,
        "zipformer-streaming" to zipformerWer,
        "whisper-base-en" to whisperBaseWer,
        "whisper-tiny-en" to whisperTinyWer,
    )

    /** Real time factor by engine id. */
    val realtimeFactor: Map<String, Double> = mapOf(
        "parakeet-tdt-0.6b-v2" to parakeetRtf,
        "whisper-large-v3-turbo" to whisperLargeRtf,
        "whisper-small-en" to whisperSmallRtf,
        "zipformer-streaming" to zipformerRtf,
        "whisper-base-en" to whisperBaseRtf,
        "whisper-tiny-en" to whisperTinyRtf,
    )

    /**
     * find walks the six rows in order and returns the first whose id equals the argument. An
     * unknown id returns null, and so does a null id, since every id here is a non-null literal.
     * The ids are distinct, so no row can hide behind an earlier duplicate.
     */
    fun row(id: String?): EngineRow? = rows.find { it.id == id }

    /** Accuracy in percent from a word error rate, null when there is none. */
    fun accuracy(wordErrorRate: Double?): Double? =
        wordErrorRate?.let { 100.0 - it }
}

package app.inmost.cloud

/**
 * The service's rules as the app knows them: paths and methods, the ceilings on audio and
 * text, the request fields, the vendors and models, and the error statuses.
 */
internal object CloudContract {
    /** The contract version. */
    const val version = 1

    object Stt {
        const val path = "/v1/stt"
        const val method = "POST"
        const val engine = "mai-transcribe-2"
        const val maxAudioSeconds = 300
        /**
         * 20 × 1024 × 1024 bytes. At the assumed 32,000 bytes a second, 300 seconds is 9,600,000
         * bytes, so a take at the time limit fits under the byte limit.
         */
        const val maxAudioBytes = 20_971_520

        /** At most four locales per request. */
        const val maxLocales = 4

        /** The multipart fields of a request. */
        val fields = listOf("definition", "audio")
    }

    object Rewrite {
        const val path = "/v1/rewrite"
        const val method = "POST"
        const val maxTextChars = 8000
        const val maxDictionaryWords = 40
        const val maxTokens = 400

        /** Used when the app sends no token limit. */
        const val defaultTokens = 120

        /**
         * Token limits run from 16 to 400, and the default of 120 lies between them.
         */
        const val minTokens = 16

        /** The vendors the service accepts, with the models the app asks for. */
        val vendors = listOf(
            "baseten" to "deepseek-ai/DeepSeek-V4.1-Flash-1017-Fast",
            "fireworks" to "accounts/fireworks/models/deepseek-v4p1-flash-1017",
        )

        val fields = listOf("text", "dictionary", "max_tokens")
    }

    object Usage {
        const val path = "/v1/usage"
        const val method = "GET"
    }

    object Allowance {
        /** Seconds of cloud time included. */
        const val includedSeconds = 30 * 60
        const val trialDays = 14
        /**
         * 10 × 60 × 60 = 36,000 seconds, which is ten hours.
         */
        const val trialSeconds = 10 * 60 * 60

        /** Words allowed each week once the trial is over. */
        const val freeWordsPerWeek = 2000

        const val streakWords = 100
    }

    /** Every error the service can give, by reason, with its status. */
    val errors = mapOf(
        "bad_definition" to 400,
        "bad_multipart" to 400,
        "no_audio" to 400,
        "unsupported_engine" to 400,
        "bad_json" to 400,
        "bad_text" to 400,
        "bad_license" to 401,
        "bad_install" to 401,
        "no_session" to 401,
        "expired" to 401,
        "over_allowance" to 402,
        "not_found" to 404,
        "refunded" to 409,
        "audio_too_large" to 413,
        "rate_limited" to 429,
        "provider_error" to 502,
    )

    /** The error statuses a request can come back with. */
    val statuses = listOf(400, 401, 402, 404, 409, 413, 429, 502)

    /** Seconds the vendor is budgeted for a request. */
    const val vendorBudgetSeconds = 15

    /** The audio byte rate the contract assumes. */
    const val assumedBytesPerSecond = 32_000
}

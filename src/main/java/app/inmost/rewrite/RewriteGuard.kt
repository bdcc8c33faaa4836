/*
 * Judges whether a rewritten text still matches its input in language, length and vocabulary, and
 * tidies raw rewrite output before it is judged. Language detection scores each built-in language
 * by the distinct stopwords found plus three points per distinct typical letter, and accepts only
 * a clear winner. The language, invention and length checks each return null on a pass or a
 * Refusal whose sentence describes the failure. All word-based steps share one tokenizer that
 * splits on everything except letters, digits and apostrophes.
 */
package app.inmost.rewrite

import kotlin.math.max
import kotlin.math.min

/**
 * Checks that a rewritten text keeps the shape of its input: the same
 * language, a similar length and no more than a few new content words.
 */
object RewriteGuard {

    /** New content words a rewrite may introduce before it is refused. */
    const val allowedNewContentWords = 2

    val maximumRatio = 1.3

    /** Characters a short text may shrink or grow by regardless of the ratio bounds. */
    val shortTextAllowance = 8.0

    // ---- language ----------------------------------------------------------

    data class Detected(val code: String, val score: Int)

    /**
     * Pairs a language code with the word and letter sets that detect() scores against.
     */
    private data class Language(
        val code: String,
        val stopwords: Set<String>,
        /** Letters typical of the language; each one found counts three times a stopword. */
        val letters: Set<Char>
    )

    /**
     * Dutch and English carry no typical letters, so they score only through stopwords. Tied
     * scores of two or more are always refused in detect(), so the order of this list never
     * changes the result.
     */
    private val languages = listOf(
        Language("en", RewriteGuardFacts.functionWords, emptySet()),
        Language(
            "de", setOf(
                "der", "die", "das", "den", "dem", "des", "ein", "eine", "einen", "einem", "einer",
                "und", "oder", "aber", "ist", "sind", "war", "waren", "sein", "hat", "haben", "hatte",
                "ich", "du", "er", "sie", "es", "wir", "ihr", "nicht", "kein", "keine",
                "mit", "von", "zu", "zum", "zur", "auf", "für", "aus", "bei", "nach", "vor", "über", "unter",
                "dass", "weil", "wenn", "wie", "was", "wer", "wo",
                "noch", "schon", "auch", "nur", "so", "ja", "nein", "mir", "mich", "uns", "sich",
                "mein", "dein", "unser", "sollte", "sollten", "muss", "kann", "wird", "werden", "wurde",
                "im", "am", "um", "dann", "doch", "man"
            ),
            setOf('ä', 'ö', 'ü', 'ß')
        ),
        Language(
            "fr", setOf(
                "le", "la", "les", "un", "une", "des", "du", "de", "et", "ou", "mais",
                "est", "sont", "était", "être", "ai", "as", "avons", "avez", "ont",
                "je", "tu", "il", "elle", "nous", "vous", "ils", "elles",
                "ne", "pas", "que", "qui", "quoi", "quand", "comment", "pourquoi", "parce",
                "pour", "dans", "sur", "avec", "sans", "ce", "cette", "ces", "mon", "ma", "mes", "ton", "ta", "tes",
                "son", "sa", "ses", "notre", "votre", "leur", "plus", "très", "aussi", "bien", "tout", "tous",
                "au", "aux", "se", "lui", "y", "en"
            ),
            setOf('ç', 'œ', 'ê', 'ë', 'î', 'ï')
        ),
        Language(
            "es", setOf(
                "el", "la", "los", "las", "un", "una", "unos", "unas", "de", "del", "y", "o", "pero",
                "es", "son", "era", "ser", "está", "están", "estoy", "tengo", "tiene", "tienen", "he", "ha", "han",
                "yo", "tú", "él", "ella", "nosotros", "vosotros", "ellos",
                "no", "que", "quien", "qué", "como", "cómo", "cuando", "porque", "para", "por", "con", "sin", "en", "sobre",
                "este", "esta", "estos", "estas", "mi", "tu", "su", "nuestro",
                "más", "muy", "también", "todo", "todos", "hay", "al", "se", "lo", "le", "les", "me", "te", "nos"
            ),
            setOf('ñ', '¿', '¡')
        ),
        Language(
            "it", setOf(
                "il", "lo", "la", "gli", "le", "un", "uno", "una", "di", "del", "della", "dei", "delle",
                "e", "o", "ma", "è", "sono", "era", "essere", "ho", "hai", "ha", "abbiamo", "hanno",
                "io", "tu", "lui", "lei", "noi", "voi", "loro",
                "non", "che", "chi", "cosa", "come", "quando", "perché", "per", "con", "senza", "in", "su",
                "questo", "questa", "questi", "queste", "mio", "tua", "suo", "nostro",
                "più", "molto", "anche", "tutto", "tutti", "ci", "si", "al", "alla", "nel", "nella"
            ),
            setOf('ì', 'ò', 'ù')
        ),
        Language(
            "pt", setOf(
                "o", "a", "os", "as", "um", "uma", "uns", "umas", "de", "do", "da", "dos", "das",
                "e", "ou", "mas", "é", "são", "era", "ser", "está", "estão", "tenho", "tem", "têm",
                "eu", "tu", "ele", "ela", "nós", "vós", "eles", "elas",
                "não", "que", "quem", "como", "quando", "porque", "para", "por", "com", "sem", "em", "sobre",
                "este", "esta", "estes", "estas", "meu", "minha", "teu", "tua", "seu", "sua", "nosso",
                "mais", "muito", "também", "todo", "todos", "há", "no", "na", "nos", "nas", "ao", "aos",
                "se", "lhe"
            ),
            setOf('ã', 'õ')
        ),
        Language(
            "nl", setOf(
                "de", "het", "een", "en", "of", "maar",
                "is", "zijn", "was", "waren", "ben", "bent", "hebt", "heeft", "hebben",
                "ik", "jij", "hij", "zij", "wij", "jullie", "niet", "geen", "dat", "die", "dit", "deze",
                "wat", "wie", "hoe", "wanneer", "waarom", "omdat", "voor", "met", "zonder", "in", "op", "aan",
                "van", "naar", "bij", "uit", "over", "mijn", "jouw", "haar", "ons", "hun",
                "meer", "heel", "ook", "nog", "al", "dan", "als", "er", "hier", "daar"
            ),
            emptySet()
        ),
        Language(
            "pl", setOf(
                "i", "a", "ale", "lub", "jest", "są", "był", "była", "było", "być",
                "mam", "masz", "ma", "mamy", "mają",
                "ja", "ty", "on", "ona", "my", "wy", "oni", "one", "nie", "że", "kto", "co", "jak", "kiedy",
                "gdzie", "dlaczego", "bo", "dla", "z", "ze", "w", "we", "na", "do", "od", "po", "przy", "pod", "nad", "przed", "za",
                "ten", "ta", "to", "te", "mój", "moja", "twoja", "jego", "jej", "nasz", "ich",
                "więcej", "bardzo", "też", "jeszcze", "już", "tak"
            ),
            setOf('ą', 'ć', 'ę', 'ł', 'ń', 'ś', 'ź', 'ż')
        )
    )

    /** Stopwords of every known language, combined. */
    internal val stopwords: Set<String> =
        languages.flatMap { it.stopwords }.toSet()

    /**
     * Ties are not detections: the best language needs a score of at least
     * two and twice the score of the runner-up.
     */
    fun detect(text: String): Detected? {
        // A set, so each distinct word adds at most one point; "the the the" scores the same as
        // "the".
        val words = words(text).toSet()
        // Lowercased before counting, so an uppercase form of a typical letter also matches its
        // letter set; like words, each distinct character counts once.
        val chars = text.lowercase().toSet()
        val ranked = languages.map { language ->
            val hits = words.count { it in language.stopwords }
            val letters = chars.count { it in language.letters }
            // For example, German text containing "und", "ist" and one 'ü' scores 2 + 1 × 3 = 5.
            Detected(language.code, hits + letters * 3)
        }.sortedByDescending { it.score }
        val top = ranked.firstOrNull() ?: return null
        // A single stopword hit is not enough evidence for a detection.
        if (top.score < 2) return null
        val runnerUp = ranked.getOrNull(1)
        // With a top score of 5 and a runner-up of 3, 5 < 6 refuses the detection; 6 against 3 is
        // accepted. A runner-up of 0 lets any top score of 2 or more through.
        if (runnerUp != null && top.score < runnerUp.score * 2) return null
        return top
    }

    /** Refuses a candidate detected in another language than the original. */
    internal fun languageRefusal(candidate: String, original: String): Refusal? {
        // When either text has no clear language the check passes instead of refusing, so short or
        // neutral texts are never rejected on language.
        val input = detect(original) ?: return null
        val output = detect(candidate) ?: return null
        if (input.code == output.code) return null
        return Refusal.Language(input.code, input.score, output.code, output.score)
    }

    /**
     * Keeps lowercased words of three or more characters that are neither a stopword of any known
     * language nor a filler, so only substantive vocabulary is compared.
     */
    private fun contentWords(text: String): Set<String> =
        words(text).filter { it.length >= 3 && it !in stopwords && it !in fillers }.toSet()

    /** Refuses a candidate bringing in more content words than allowed. */
    internal fun inventionRefusal(candidate: String, original: String): Refusal? {
        // Only words absent from the original count, and sorting keeps the refusal sentence
        // stable. A candidate adding "brown", "happy" and "quickly" gives three new words, above
        // the allowance of two, so it is refused.
        val invented = (contentWords(candidate) - contentWords(original)).sorted()
        if (invented.size <= allowedNewContentWords) return null
        return Refusal.Invented(invented)
    }

    // ---- tidied output -----------------------------------------------------

    private val prefixes = listOf("Corrected text:", "Corrected:", "Output:", "Text:")

    /**
     * Strips known leading labels and one pair of wrapping quotes.
     * Returns null when nothing is left.
     */
    fun unwrapped(raw: String): String? {
        var text = raw.trim()
        // Each label is tried once, in list order, against the text as stripped so far, so
        // "Output: Text: hi" loses both labels. Matching ignores case, but the characters removed
        // come from the text itself.
        for (prefix in prefixes) {
            if (text.lowercase().startsWith(prefix.lowercase())) text = text.drop(prefix.length).trim()
        }
        // Only a matching pair of the same quote kind at both ends is removed, and only one pair;
        // a lone quote character is kept because the length must be at least two.
        if (text.length >= 2 && isWrappingQuote(text.first(), text.last())) {
            text = text.drop(1).dropLast(1).trim()
        }
        // For example, "Output: \"\"" strips down to nothing and yields null.
        return text.ifEmpty { null }
    }

    private fun isWrappingQuote(first: Char, last: Char): Boolean {
        return (first == '"' && last == '"') || (first == '\'' && last == '\'')
    }

    // ---- the shape test ----------------------------------------------------

    interface Refusal {
        /**
         * A short human-readable account of why the candidate was refused.
         */
        val sentence: String

        /**
         * The ratio and both bounds are printed with two decimals, so values such as 1.299 show as
         * 1.30.
         */
        data class Length(val ratio: Double, val minimum: Double, val maximum: Double) : Refusal {
            override val sentence: String
                get() = "length ratio %.2f outside %.2f-%.2f".format(ratio, minimum, maximum)
        }

        data class Language(
            val input: String,
            val inputScore: Int,
            val output: String,
            val outputScore: Int
        ) : Refusal {
            override val sentence: String
                get() = "language $input->$output ($input $inputScore vs $output $outputScore)"
        }

        data class Invented(val words: List<String>) : Refusal {
            override val sentence: String
                get() = "invented ${words.size} content words: ${words.joinToString(" ")}"
        }
    }

    /**
     * Refuses a candidate whose length ratio to the original falls outside
     * the given bounds, widened by [shortTextAllowance] characters.
     */
    internal fun windowRefusal(candidate: String, original: String, minimum: Double, ceiling: Double): Refusal.Length? {
        // An empty original would divide by zero below, so it never produces a length refusal.
        if (original.isEmpty()) return null
        val length = original.length.toDouble()
        val ratio = candidate.length / length
        // Both bounds take whichever is looser: the ratio bound or the fixed allowance. With an
        // original of 10 characters, minimum 0.5 and ceiling 1.3, lower = min(5, 2)/10 = 0.2 and
        // upper = max(13, 18)/10 = 1.8. At 100 characters the ratios win: lower = min(50, 92)/100
        // = 0.5 and upper = max(130, 108)/100 = 1.3.
        val lower = min(length * minimum, max(0.0, length - shortTextAllowance)) / length
        val upper = max(length * ceiling, shortTextAllowance + length) / length
        // Both bounds are inclusive, so a ratio exactly at a bound passes.
        if (ratio >= lower && ratio <= upper) return null
        return Refusal.Length(ratio, lower, upper)
    }

    // ---- words -------------------------------------------------------------

    /** Words never counted as content words. */
    val fillers = RewriteFillers.singleWords

    /**
     * Lowercasing here lets stopword, filler and content-word comparisons ignore case.
     */
    fun words(text: String): List<String> = tokens(text).map { it.lowercase() }

    /** Like [words], but without lowercasing. */
    fun wordsKeepingCase(text: String): List<String> = tokens(text)

    /**
     * Scans characters once, collecting runs of word characters and emitting each run when a
     * separator ends it.
     */
    private fun tokens(text: String): List<String> {
        val words = mutableListOf<String>()
        val current = StringBuilder()

        // Skips empty runs, so consecutive separators never yield empty words.
        fun flush() {
            if (current.isNotEmpty()) {
                words += current.toString()
                current.setLength(0)
            }
        }

        for (ch in text) {
            // Straight and curly apostrophes stay inside a word, so "don't" is one token. Hyphens,
            // punctuation and whitespace all split words.
            if (ch.isLetterOrDigit() || ch == '\'' || ch == '’') current.append(ch) else flush()
        }
        // Emits the last word when the text ends without a separator.
        flush()
        return words
    }

}

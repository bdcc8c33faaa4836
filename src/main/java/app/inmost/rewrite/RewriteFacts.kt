package app.inmost.rewrite

import app.inmost.text.Apostrophe
import java.util.Locale
import kotlin.math.abs

// The facts a rewrite must carry over - names, people, numbers, dates,
// units, the number of promises, negations.
object RewriteFacts {

    // The kind of fact a rewrite dropped or added.
    @JvmInline
    value class Kind(val value: String) {
        companion object {
            val name = Kind("name")
            val person = Kind("person")
            val number = Kind("number")
            val date = Kind("date")
            val unit = Kind("unit")
            val promise = Kind("promise")
            val negation = Kind("negation")
        }
    }

    data class Facts(
        val words: List<String> = emptyList(),
        val names: List<String> = emptyList(),
        val pronouns: List<String> = emptyList(),
        val numbers: List<String> = emptyList(),
        val dates: List<String> = emptyList(),
        val units: List<String> = emptyList(),
        val promises: Int = 0,
        val negations: List<String> = emptyList(),
    )

    // `learningNamesFrom`, when given, is other text whose names are also
    // recognized in `text`.
    fun of(text: String, learningNamesFrom: String? = null): Facts {
        val words = RewriteGuard.words(text)
        val names = names(text, learningNamesFrom)
        // A contraction counts as its pronoun, so "he's" and "he is" keep the same person.
        val thirdPersonPronouns = words.map { word -> word.takeWhile { !Apostrophe.isApostrophe(it) } }.filter { it in RewriteGuardFacts.thirdPersonPronouns }
        val numbers = numbers(words)
        val dates = words.filterIndexed { i, _ -> isDate(words, i) }
        val units = units(words)
        val promises = promises(
            words, RewriteGuard.wordsKeepingCase(text), names.toSet(), learningNamesFrom,
        )
        val negations = negations(words)
        return Facts(words, names, thirdPersonPronouns, numbers, dates, units, promises, negations)
    }

    // What `from` carried that `by` does not, checked kind by kind.
    fun dropped(from: Facts, by: Facts): Kind? =
        when {
            // Only the first missing kind is reported, in this order. Promises and negations are
            // not compared here.
            !kept(from.names, by.names) -> Kind.name
            !kept(from.pronouns, by.pronouns) -> Kind.person
            !kept(from.numbers, by.numbers) -> Kind.number
            !kept(from.dates, by.dates) -> Kind.date
            !kept(from.units, by.units) -> Kind.unit
            else -> null
        }

    // What `by` carries that `to` did not, one by one - the inverse of
    // `dropped`. A name counts as added only when no word of `to` is that
    // name or a respelling of it.
    fun added(to: Facts, by: Facts): Kind? =
        when {
            by.names.any { name -> !isSaid(name, to) } -> Kind.name
            !kept(by.pronouns, to.pronouns) -> Kind.person
            !kept(by.numbers, to.numbers) -> Kind.number
            !kept(by.dates, to.dates) -> Kind.date
            !kept(by.units, to.units) -> Kind.unit
            else -> null
        }

    // The names in `text`, in their lowercased, folded form. Names found in
    // `shared` are recognized here too, also when respelled.
    private fun names(text: String, shared: String? = null): List<String> {
        val named = if (shared != null) names(shared) else emptyList()
        // Words that open sentences in both texts and never appear in
        // lowercase inside one.
        val sharedOpeners = if (shared != null) openers(shared).intersect(openers(text)) else emptySet()
        val sentences = sentences(text)
        // Capitalized words seen somewhere other than at a sentence start.
        val displayed = sentences
            .flatMap { RewriteGuard.wordsKeepingCase(it).drop(1) }
            .filter { it.first().isUpperCase() && !isAcronym(it) }
            .map { it.nameForm() }
            .filterNot { it == "i" || it == "ok" } // sentence words, not names
            .toSet()
        // Every occurrence is listed, so a name said twice must be kept twice.
        return sentences
            .flatMap { RewriteGuard.wordsKeepingCase(it) }
            .flatMap { word ->
                val form = word.nameForm()
                // A respelling in `text` is stored in the shared text's spelling, so later `kept`
                // comparisons between the two match.
                val stored = named.find { it == form || respelling(it, form) }
                if (stored != null) {
                    listOf(stored)
                } else if (
                    word.first().isUpperCase() &&
                    form != "i" && form != "ok" &&
                    !isAcronym(word) &&
                    form !in RewriteGuardFacts.thirdPersonPronouns && // a reference, not a name
                    (form in displayed || form in sharedOpeners)
                ) {
                    listOf(form)
                } else {
                    emptyList()
                }
            }
    }

    // Capitalized sentence openers that never appear lowercase mid-sentence.
    private fun openers(text: String): Set<String> {
        val opening = mutableSetOf<String>()
        val inside = mutableSetOf<String>()
        for (sentence in sentences(text)) {
            RewriteGuard.wordsKeepingCase(sentence).forEachIndexed { i, word ->
                val form = word.nameForm()
                if (i == 0 && word.first().isUpperCase() && !isAcronym(word)) {
                    opening += form
                }
                if (i > 0 && word.first().isLowerCase()) {
                    inside += form
                }
            }
        }
        // A word used lowercase mid-sentence anywhere is ordinary vocabulary, even if it also
        // opens a sentence.
        return opening - inside
    }

    /**
     * Single letters such as "I" or "A" are never acronyms.
     */
    private fun isAcronym(token: String): Boolean =
        token.length >= 2 && token.uppercase(Locale.ROOT) == token && token.any { it.isLetter() }

    private fun String.nameForm(): String =
        folded(listOf(this)).firstOrNull()?.lowercase(Locale.ROOT) ?: ""

    private fun sentences(text: String): List<String> =
        text.split('.', '!', '?', '\u2026', '\n')

    // Number-words hold their value the way digits do.
    private fun isNumber(token: String) =
        token.any { it.isDigit() } || token in RewriteGuardFacts.spelledNumberValues ||
            token in RewriteGuardFacts.ordinalValues

    private fun numbers(tokens: List<String>): List<String> {
        val result = mutableListOf<String>()
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            val ordinal = RewriteGuardFacts.ordinalValues[token]
            if (ordinal != null) {
                result += ordinal
            } else if (token.any { it.isDigit() }) {
                result += token
            } else if (token in RewriteGuardFacts.spelledNumberValues) {
                // "hundred"/"thousand" multiply the run before them, so
                // "three hundred and five" is 305, not three facts.
                var total = 0
                var group = 0
                var scaledGroup = false
                while (i < tokens.size) {
                    // "and" is part of a run only after a scale word
                    // ("two hundred and five"); otherwise it ends the number.
                    if (tokens[i] != "and" || !scaledGroup) {
                        // The lookup ends the run at the first word outside the number table,
                        // leaving `i` on that word so the outer loop still examines it.
                        val value = RewriteGuardFacts.spelledNumberValues[tokens[i]]?.toIntOrNull() ?: break
                        if (value >= 100) {
                            scaledGroup = true
                            // A bare "hundred" counts as 100. "three hundred" turns a group of 3
                            // into 300.
                            group = (maxOf(group, 1) * value)
                            // A thousands scale moves the group into `total`, so a later "hundred"
                            // multiplies only the new group. "two thousand three hundred" gives
                            // 2000 + 300 = 2300.
                            if (value >= 1000) { total += group; group = 0 }
                        } else {
                            group += value
                        }
                    }
                    i++
                }
                // A run becomes one fact: "three hundred and five" gives 3, then 300, then 305.
                result += (total + group).toString()
                // Skips the outer `i++`, since `i` already points past the run; advancing again
                // would drop the word that ended it.
                continue
            }
            i++
        }
        return result
    }

    // A unit word counts only right after a number.
    private fun units(tokens: List<String>): List<String> =
        tokens.filterIndexed { i, token -> i > 0 && token in RewriteGuardFacts.unitWords && isNumber(tokens[i - 1]) }

    // Day words are always dates; a month name is one only next to a
    // number or after a date lead.
    private fun isDate(tokens: List<String>, i: Int): Boolean {
        val word = tokens[i]
        return when {
            word in RewriteGuardFacts.monthNames -> {
                // In "May 5", "5 May" and after a date lead, the month counts. An isolated month
                // name does not.
                tokens.getOrNull(i + 1)?.let(::isNumber) == true || // "May 5"
                    tokens.getOrNull(i - 1)?.let(::isNumber) == true || // "5 May"
                    (i > 0 && tokens[i - 1] in RewriteGuardFacts.dateLeads)
            }
            word in RewriteGuardFacts.dayWords -> true
            else -> false
        }
    }

    // The number of promise words, plus each "going to" not followed by a name.
    private fun promises(tokens: List<String>, keptCase: List<String>, named: Set<String>, shared: String?): Int {
        val folded = folded(tokens)
        // Must fold each token exactly as `folded(tokens)` does so the flags line up index for
        // index. `keptCase` must also match `tokens` one to one.
        val capitalized = foldedCapitals(tokens, keptCase)
        // A promise word used as a name is not a promise: a person called
        // Will is Will.
        val names = named + modalsUsedAsNames(keptCase, shared)
        // A capitalized promise word is not counted either.
        val simple = folded.indices.count { folded[it] in RewriteGuardFacts.promiseWords && folded[it] !in names && !capitalized[it] }
        // "going to" counts as a promise unless a known name follows it.
        val going = folded.indices.count { i ->
            folded[i] == "going" && folded.getOrNull(i + 1) == "to" && folded.getOrNull(i + 2) !in named
        }
        // "going to" at the end of the text counts, because the missing next word is never a known
        // name.
        return simple + going
    }

    // Promise words written both capitalized and lowercase across the
    // text and `shared`.
    private fun modalsUsedAsNames(keptCase: List<String>, shared: String?): Set<String> {
        // Without shared text, no promise word is treated as a name. Once one is, every occurrence
        // is skipped, lowercase ones too.
        if (shared == null) return emptySet()
        val capitalized = (keptCase.filter { it.first().isUpperCase() } +
            RewriteGuard.wordsKeepingCase(shared).filter { it.first().isUpperCase() })
            .map { it.nameForm() }
        val prose = (keptCase.filter { it.first().isLowerCase() } +
            RewriteGuard.wordsKeepingCase(shared).filter { it.first().isLowerCase() })
            .map { it.nameForm() }
        return capitalized.toSet().intersect(prose.toSet()).intersect(RewriteGuardFacts.promiseWords)
    }

    // Per folded word, whether it stands for a capitalized word: only the
    // first part of a capitalized token, and for a split contraction only
    // when that part is not itself a promise word.
    private fun foldedCapitals(tokens: List<String>, kept: List<String>): List<Boolean> =
        tokens.indices.flatMap { i ->
            val folds = folded(listOf(tokens[i]))
            val upper = kept[i].firstOrNull()?.isUpperCase() == true
            folds.mapIndexed { j, word ->
                j == 0 && upper &&
                    (folds.size == 1 || word !in RewriteGuardFacts.promiseWords)
            }
        }

    // The negations among the tokens, with filler words masked out first.
    private fun negations(tokens: List<String>): List<String> {
        // Masking indexes the unfolded tokens, so filtering must happen before folding.
        val filler = RewriteFillers.mask(tokens)
        return folded(tokens.filterIndexed { i, _ -> !filler[i] }).filter(::isNegation)
    }

    /**
     * This catches "n't" in words that `folded` leaves whole, such as a bare "n't".
     */
    private fun isNegation(word: String) =
        word in RewriteGuardFacts.negationWords || "n't" in word || "n\u2019t" in word

    // The stem of `word` behind a negating prefix, if that stem is in `isIn`.
    fun negatedStem(word: String, isIn: Set<String>): String? {
        for (prefix in RewriteGuardFacts.negatingPrefixes) {
            // The stem must be at least three letters, so the word needs three more letters than
            // the prefix. The first matching prefix in list order wins.
            if (word.startsWith(prefix) && word.length > prefix.length + 2) {
                val stem = word.drop(prefix.length)
                if (stem in isIn) return stem
            }
        }
        return null
    }

    // Contraction endings and the words they stand for.
    private val SUFFIXES = listOf("'ll" to "will", "'re" to "are", "'ve" to "have", "'m" to "am", "'d" to "would", "'s" to "is")

    // Curly apostrophes fold to ASCII before lookup - "don’t" is "don't" -
    // and contractions are split into their words.
    fun folded(tokens: List<String>): List<String> = tokens.flatMap { token ->
        val word = token.map { if (it == '’') '\'' else it }.joinToString("")
        // The contraction table is checked first, so its forms take precedence over the generic
        // rules below.
        RewriteGuardFacts.contractions[word] ?: when {
            // "didn't" becomes "did", "not". The length check keeps a bare "n't" whole.
            word.endsWith("n't") && word.length > 3 -> listOf(RewriteGuardFacts.negationStems[word] ?: word.dropLast(3), "not")
            else -> SUFFIXES.firstOrNull { (ending, _) -> word.endsWith(ending) && word.length > ending.length }
                ?.let { (ending, expansion) -> listOf(word.dropLast(ending.length), expansion) }
                ?: listOf(word)
        }
    }

    // Whether every wanted item appears in found, counting repeats.
    private fun kept(wanted: List<String>, found: List<String>): Boolean {
        // This is a multiset check: wanted [5, 5] against found [5] fails.
        val remaining = found.groupingBy { it }.eachCount().toMutableMap()
        return wanted.all { word ->
            val n = remaining[word] ?: return@all false
            if (n == 0) return@all false
            remaining[word] = n - 1
            true
        }
    }

    private fun isSaid(name: String, take: Facts): Boolean =
        take.words.any { it == name || respelling(name, it) }

    // Whether `word` may be `name` misspelled: up to two letter edits, one
    // for words shorter than five letters, where a full edit must be a
    // letter added or dropped at either end.
    fun respelling(name: String, word: String): Boolean {
        val shorter = minOf(name.length, word.length)
        // Words under three letters never count as respellings, and neither does a length gap
        // above two.
        if (shorter < 3 || abs(name.length - word.length) > 2) return false
        val allowed = if (shorter < 5) 1 else 2
        val errors = letterErrors(name, word)
        // Short words at their one-edit limit pass only by adding or dropping a letter at an end.
        // "sam"/"sami" passes; "tom"/"tim" does not.
        if (shorter < 5 && errors == allowed && !editsOnlyTheEnd(name, word)) return false
        return errors <= allowed
    }

    private fun editsOnlyTheEnd(name: String, word: String): Boolean {
        val shorter = if (name.length <= word.length) name else word
        val longer = if (name.length <= word.length) word else name
        // When both words are the same length, the one edit is a substitution, which this check
        // rejects.
        if (longer.length - shorter.length > 1) return false
        return longer.startsWith(shorter) || longer.endsWith(shorter)
    }

    // Edit distance between the two words.
    private fun letterErrors(first: String, second: String): Int {
        // This row is the distance from an empty prefix of `first`, which is j insertions. Two
        // rows are kept instead of the full table.
        var previous = IntArray(second.length + 1) { it }
        for (i in first.indices) {
            val current = IntArray(second.length + 1)
            current[0] = i + 1
            for (j in second.indices) {
                val substitution = previous[j] + if (first[i] == second[j]) 0 else 1
                current[j + 1] = minOf(current[j] + 1, minOf(previous[j + 1] + 1, substitution))
            }
            previous = current
        }
        return previous[second.length]
    }

    // Equal words, or two spellings of the same number.
    fun sameWord(first: String, second: String): Boolean {
        if (first == second) return true
        // Differing words that are not numbers never match. Digit tokens compare as text, so "05"
        // and "5" differ.
        val value = numberValue(first) ?: return false
        return value == numberValue(second)
    }

    private fun numberValue(token: String): String? =
        if (token.any { it.isDigit() }) {
            token
        } else {
            RewriteGuardFacts.spelledNumberValues[token] ?: RewriteGuardFacts.ordinalValues[token]
        }
}

package app.inmost.text

/**
 * Words typed without their apostrophe, mapped to the contraction.
 */
object Contractions {

    private val FORMS: Map<String, String> = mapOf(
        "cant" to "can't",
        "dont" to "don't",
        "wont" to "won't",
        "isnt" to "isn't",
        "arent" to "aren't",
        "wasnt" to "wasn't",
        "werent" to "weren't",
        "havent" to "haven't",
        "hasnt" to "hasn't",
        "hadnt" to "hadn't",
        "didnt" to "didn't",
        "doesnt" to "doesn't",
        "couldnt" to "couldn't",
        "wouldnt" to "wouldn't",
        "shouldnt" to "shouldn't",
        "thats" to "that's",
        "theres" to "there's",
        "whats" to "what's",
        "ive" to "I've",
        "youve" to "you've",
        "weve" to "we've",
        "theyve" to "they've",
        "youre" to "you're",
        "theyre" to "they're",
        "youll" to "you'll",
        "im" to "I'm",
        "hes" to "he's",
        "shes" to "she's",
        "whos" to "who's",
    )

    /** The contraction of [word], or null when it has none, shaped like the
     *  word as typed: a word of two or more capitals gives all capitals, a
     *  capitalised one keeps its capital on the first letter, anything else
     *  is left as listed. */
    fun of(word: String): String? {
        val mapped = FORMS[word.lowercase()] ?: return null
        return when {
            word.length > 1 && word.all { it.isUpperCase() } -> mapped.uppercase()
            word.firstOrNull()?.isUpperCase() == true ->
                mapped.replaceFirstChar { it.uppercaseChar() }
            else -> mapped
        }
    }
}

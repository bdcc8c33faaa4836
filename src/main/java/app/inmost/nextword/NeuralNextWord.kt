package app.inmost.nextword

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt
import kotlin.math.tanh
import org.json.JSONObject

/**
 * A small causal transformer that guesses the next word.
 *
 * Weights arrive as symmetric per-row int8 plus one float scale. The network quantises
 * its own activations the same way, so every matrix product is integer multiply-add.
 */
class NeuralNextWord private constructor(
    private val words: List<String>,
    private val index: Map<String, Int>,
    private val shape: Shape,
    private val tensors: Map<String, Tensor>,
) : NextWordModel {

    override val name = "neural"

    /**
     * Worker threads for the larger matrix products, kept between 1 and 4. The executor
     * is created the first time it is needed.
     */
    var threads: Int = 1
        set(value) {
            // The pool's size is fixed when it is created, so a new count discards the current
            // pool.
            field = value.coerceIn(1, 4)
            /** Rebuilt with the new size the next time it is needed. */
            synchronized(this) {
                pool?.shutdownNow()
                pool = null
            }
        }
    private var pool: ExecutorService? = null

    private fun executor(): ExecutorService = pool ?: synchronized(this) {
        pool ?: Executors.newFixedThreadPool(threads).also { pool = it }
    }

    override fun vocabulary() = words

    override fun predict(before: String, limit: Int) = best(before, limit)

    /**
     * Orders [candidates] by the model's score for the next word, then by length, then
     * alphabetically, and keeps the first [limit]. Fewer than two candidates come back
     * unchanged; empty when all score the same, as [NextWordModel.rank].
     */
    override fun rank(before: String, candidates: List<String>, limit: Int): List<String> {
        if (candidates.size < 2) return candidates
        val scores = logits(before)
        /** A word outside the vocabulary scores lowest. */
        fun key(word: String) = index[word.lowercase(Locale.ROOT)]?.let { scores[it] } ?: Float.NEGATIVE_INFINITY
        // Equal scores are no opinion, and an empty result makes rerank keep the order.
        if (candidates.map(::key).distinct().size < 2) return emptyList()
        val byScore = compareByDescending<String> { key(it) }
        val byLength = byScore.then(compareBy { it.length })
        val byWord = byLength.then(compareBy { it })
        return candidates.sortedWith(byWord).take(limit)
    }

    /**
     * Ignores the context; only vocabulary membership counts.
     */
    override fun knows(before: String, word: String): Boolean = index.containsKey(word.lowercase(Locale.ROOT))

    fun best(before: String, limit: Int): List<String> = top(logits(before), limit)

    /**
     * The full next-word distribution, one score per vocabulary word.
     *
     * One-entry memo: asking again for the same context returns the last scores
     * without another forward pass.
     */
    private var cachedContext: IntArray? = null
    private var cachedLogits: FloatArray? = null

    fun logits(before: String): FloatArray {
        val context = ids(before)
        val cached = cachedLogits
        // The returned array is the memo itself; writing into it changes later answers for the
        // same context.
        if (cached != null && cachedContext.contentEquals(context)) return cached
        val computed = compute(context)
        cachedContext = context
        cachedLogits = computed
        return computed
    }

    /**
     * Unknown words map to id 0, the same id used for padding.
     */
    fun id(word: String): Int = index[word.lowercase(Locale.ROOT)] ?: 0

    fun ids(before: String): IntArray {
        val words = Words.before(before, shape.context)
        val ids = IntArray(shape.context)
        for (i in words.indices) {
            val w = words[i]
            // Words are right-aligned and the front padded with id 0: with context 4, "see you"
            // becomes [0, 0, see, you]. A word missing from the vocabulary is tried again through
            // Chat.expand before falling back to 0.
            ids[shape.context - words.size + i] = index[w] ?: index[Chat.expand(w)] ?: 0
        }
        return ids
    }

    fun top(logits: FloatArray, limit: Int): List<String> {
        /** Id 0 stands for unknown words and padding; it is never suggested. */
        val picks = ArrayList<Int>(limit)
        for (i in 1 until logits.size) {
            // When the list is full, a score not above the current worst cannot enter; a limit of 0
            // is full from the start.
            if (picks.size == limit && (limit == 0 || logits[i] <= logits[picks.last()])) continue
            var slot = picks.size
            // picks stays sorted from highest score down; the strict comparison leaves equal
            // scores in id order.
            while (slot > 0 && logits[picks[slot - 1]] < logits[i]) slot--
            picks.add(slot, i)
            if (picks.size > limit) picks.removeAt(picks.lastIndex)
        }
        return picks.map { words[it] }
    }

    private fun compute(context: IntArray): FloatArray {
        val t = shape.context
        val d = shape.dim
        val hidden = FloatArray(t * d)
        for (position in 0 until t) {
            val token = context[position]
            val weight = tensors.getValue("token")
            // The embedding rows are int8; each is dequantised with its own row scale before the
            // position vector is added.
            val row = token * d
            val scale = tensors.getValue("token.scale").floats[token]
            for (column in 0 until d) {
                hidden[position * d + column] = weight.codes[row + column] * scale +
                        tensors.getValue("position").floats[position * d + column]
            }
        }

        val buffer = Activations(t, d)
        for (layer in 0 until shape.layers) {
            val prefix = "blocks.$layer"
            layernorm(hidden, t, d, tensors.getValue("$prefix.ln1.gain").floats, tensors.getValue("$prefix.ln1.bias").floats, buffer)
            val qkv = FloatArray(t * 3 * d)
            matmul(tensors.getValue("$prefix.qkv"), buffer, t, d, qkv, 3 * d)
            attention(qkv, t, d, buffer)
            val projected = FloatArray(t * d)
            matmul(tensors.getValue("$prefix.out"), buffer, t, d, projected, d)
            for (i in projected.indices) hidden[i] += projected[i]

            layernorm(hidden, t, d, tensors.getValue("$prefix.ln2.gain").floats, tensors.getValue("$prefix.ln2.bias").floats, buffer)
            val ffn = FloatArray(t * shape.ffn)
            matmul(tensors.getValue("$prefix.up"), buffer, t, d, ffn, shape.ffn)
            gelu(ffn)
            // Resizes the buffer to t × ffn and requantises the GELU output for the down
            // projection.
            buffer.set(ffn, t, shape.ffn)
            val down = FloatArray(t * d)
            matmul(tensors.getValue("$prefix.down"), buffer, t, shape.ffn, down, d)
            for (i in down.indices) hidden[i] += down[i]
        }

        /** Only the last position is needed to predict what comes next. */
        val last = FloatArray(d)
        // Copies row t - 1, the newest word, since context is right-aligned.
        System.arraycopy(hidden, (t - 1) * d, last, 0, d)
        layernorm(last, 1, d, tensors.getValue("ln.gain").floats, tensors.getValue("ln.bias").floats, buffer)
        val logits = FloatArray(shape.vocab)
        /** Tied embeddings: the head is the embedding matrix transposed. */
        matmul(tensors.getValue("token"), buffer, 1, d, logits, shape.vocab)
        return logits
    }

    private fun layernorm(x: FloatArray, steps: Int, width: Int, gain: FloatArray, bias: FloatArray, out: Activations) {
        for (step in 0 until steps) {
            val at = step * width
            var mean = 0f
            for (column in 0 until width) mean += x[at + column]
            mean /= width
            var variance = 0f
            for (column in 0 until width) {
                val centred = x[at + column] - mean
                variance += centred * centred
            }
            // The 1e-5 keeps the divisor above zero when every value in a step is equal.
            val spread = sqrt(variance / width + 1e-5f)
            var peak = 0f
            for (column in 0 until width) {
                val value = (x[at + column] - mean) / spread * gain[column] + bias[column]
                out.floats[at + column] = value
                if (abs(value) > peak) peak = abs(value)
            }
            // Maps the largest magnitude to ±127: a peak of 2.54 gives scale 0.02, so 1.0 becomes
            // code 50. An all-zero step uses scale 1 so the division below stays finite.
            out.scales[step] = if (peak > 0) peak / 127 else 1f
            for (column in 0 until width) {
                // Codes are stored [column][step], the layout matmulWork reads as input[column *
                // steps + step].
                out.codes[column * steps + step] =
                    Math.round(out.floats[at + column] / out.scales[step]).coerceIn(-127, 127).toByte()
            }
        }
    }

    private fun gelu(values: FloatArray) {
        /** tanh approximation of GELU. */
        val coefficient = sqrt(2 / PI.toFloat())
        for (i in values.indices) {
            val x = values[i]
            values[i] = 0.5f * x * (1 + tanh(coefficient * (x + 0.044715f * x * x * x)))
        }
    }

    /**
     * Causal self-attention, all heads, computed in float. The mixed result is written
     * back to [out] and quantised per step to int8 for the next projection.
     */
    private fun attention(qkv: FloatArray, t: Int, d: Int, out: Activations) {
        val heads = shape.heads
        // dim must divide evenly by heads; with dim 256 and 4 heads each head is 64 wide and
        // scores are divided by 8.
        val width = d / heads
        val mixed = FloatArray(t * d)
        val scores = FloatArray(t)
        for (head in 0 until heads) {
            for (query in 0 until t) {
                var peak = Float.NEGATIVE_INFINITY
                // Causal: a query attends only to itself and earlier steps.
                for (key in 0..query) {
                    var dot = 0f
                    for (i in 0 until width) {
                        // Each step's row in qkv holds query, key and value side by side in [0,
                        // d), [d, 2d) and [2d, 3d); each head takes its own width-wide slice of
                        // each.
                        dot += qkv[query * 3 * d + head * width + i] * qkv[key * 3 * d + d + head * width + i]
                    }
                    scores[key] = dot / sqrt(width.toFloat())
                    if (scores[key] > peak) peak = scores[key]
                }
                var total = 0f
                for (key in 0..query) {
                    // Subtracting the peak keeps exp at most 1, so large scores cannot overflow
                    // before normalising.
                    scores[key] = exp(scores[key] - peak)
                    total += scores[key]
                }
                for (key in 0..query) {
                    val weight = scores[key] / total
                    for (i in 0 until width) {
                        mixed[query * d + head * width + i] +=
                            weight * qkv[key * 3 * d + 2 * d + head * width + i]
                    }
                }
            }
        }
        for (step in 0 until t) {
            var peak = 0f
            for (column in 0 until d) {
                out.floats[step * d + column] = mixed[step * d + column]
                if (abs(mixed[step * d + column]) > peak) peak = abs(mixed[step * d + column])
            }
            out.scales[step] = if (peak > 0) peak / 127 else 1f
            for (column in 0 until d) {
                out.codes[column * t + step] =
                    Math.round(mixed[step * d + column] / out.scales[step]).coerceIn(-127, 127).toByte()
            }
        }
    }

    /**
     * output[step, row] = input[step, :] · weight[row, :], computed in integers and
     * scaled by the row's and the step's scales.
     *
     * Weight codes are read row by row; activation codes are laid out [column][step].
     * With at least 512 rows and more than one thread, ranges of rows are spread across
     * the pool.
     */
    private fun matmul(
        matrix: Tensor, activations: Activations, steps: Int, columns: Int,
        out: FloatArray, outStride: Int,
    ) {
        val rows = matrix.rows
        val codes = matrix.codes
        val scales = matrix.scales
        val input = activations.codes
        val factors = activations.scales
        // Only matrices with at least 512 rows are split; smaller ones cost more in handoff than
        // they save.
        val split = if (rows >= 512 && threads > 1) threads.coerceAtMost(rows) else 1
        if (split == 1) {
            matmulWork(columns, steps, codes, input, out, outStride, scales, factors, 0, rows)
            return
        }
        val queued = java.util.ArrayList<Future<*>>(split)
        // Ceiling division: 1000 rows over 3 workers gives 334, 334 and 332 rows. Workers write
        // disjoint rows of out, so no locking is needed.
        val per = (rows + split - 1) / split
        for (worker in 0 until split) {
            val from = worker * per
            val to = minOf(rows, from + per)
            if (from >= to) break
            queued += executor().submit {
                matmulWork(columns, steps, codes, input, out, outStride, scales, factors, from, to)
            }
        }
        // Waits for every range before the caller reads out; a failed task surfaces here as an
        // ExecutionException.
        for (done in queued) done.get()
    }

    private fun matmulWork(
        columns: Int, steps: Int, codes: ByteArray, input: ByteArray,
        out: FloatArray, outStride: Int, scales: FloatArray, factors: FloatArray,
        from: Int, to: Int,
    ) {
        for (row in from until to) {
            val weights = row * columns
            for (step in 0 until steps) {
                var mixed = 0
                for (column in 0 until columns) {
                    // Int8 times int8 is at most 127 × 127 = 16129 per term, so even 100 000
                    // columns stay below the Int limit.
                    mixed += codes[weights + column] * input[column * steps + step]
                }
                // Undoes both quantisations at once: a code sum of 5000 with row scale 0.01 and
                // step scale 0.02 gives 5000 × 0.0002 = 1.0.
                out[step * outStride + row] = mixed * (scales[row] * factors[step])
            }
        }
    }

    private class Activations(val steps: Int, val dim: Int) {
        var codes = ByteArray(steps * dim)
        var floats = FloatArray(dim * steps)
        var scales = FloatArray(steps)

        fun set(values: FloatArray, steps: Int, width: Int) {
            if (codes.size != steps * width) {
                codes = ByteArray(steps * width)
                floats = FloatArray(steps * width)
                scales = FloatArray(steps)
            }
            for (step in 0 until steps) {
                var peak = 0f
                for (column in 0 until width) {
                    floats[step * width + column] = values[step * width + column]
                    if (abs(floats[step * width + column]) > peak) peak = abs(floats[step * width + column])
                }
                scales[step] = if (peak > 0) peak / 127 else 1f
                for (column in 0 until width) {
                    codes[column * steps + step] =
                        Math.round(floats[step * width + column] / scales[step]).coerceIn(-127, 127).toByte()
                }
            }
        }
    }

    private class Shape(
        val vocab: Int, val dim: Int, val context: Int, val layers: Int, val heads: Int, val ffn: Int,
    )

    private class Tensor(
        val rows: Int,
        val columns: Int,
        /** Int8 weights, row-major [rows][columns]. */
        val codes: ByteArray,
        val floats: FloatArray,
        val scales: FloatArray,
    )

    companion object {
        private const val TAG = "InmostNextWord"
        const val ASSET = "next-word.bin"
        const val WORDS = "next-word.vocab"

        @Volatile private var loaded: NeuralNextWord? = null

        /** The instance if one has already loaded — never starts the work. For the places
         *  that have a right answer of "nothing, this time". */
        fun ready(): NeuralNextWord? = loaded

        /**
         * Checked again inside the lock so two first callers do not both load. A failure to read
         * the assets returns null without storing it, so the next call tries again; a malformed
         * asset throws out of parse instead.
         */
        fun of(context: Context): NeuralNextWord? = loaded ?: synchronized(this) {
            loaded ?: try {
                val started = SystemClock.uptimeMillis()
                val weights = context.assets.open(ASSET).use { it.readBytes() }
                val vocab = context.assets.open(WORDS).use { it.readBytes() }
                val model = parse(weights, vocab)
                val loadedAt = SystemClock.uptimeMillis()
                /** A few passes over sample contexts so the first keystrokes do not pay
                 *  for the warm-up. */
                repeat(WARM_PASSES) { model.logits(WARM_CONTEXTS[it % WARM_CONTEXTS.size]) }
                val warmed = SystemClock.uptimeMillis()
                Log.i(TAG, "neural: ${model.shape.vocab} words in ${loadedAt - started}ms, $WARM_PASSES warm passes in ${warmed - loadedAt}ms (${(warmed - loadedAt) / WARM_PASSES}ms each)")
                loaded = model
                model
            } catch (e: IOException) {
                Log.e(TAG, "next-word model missing or unreadable", e)
                null
            }
        }
        private val WARM_CONTEXTS = listOf("i will see you", "can you send me the", "there are", "thanks for the", "see u", "u")
        /** How many warm-up passes [of] runs; the log divides the warm-up time by it. */
        private const val WARM_PASSES = 24

        /** Reads an "IWN1" asset (a JSON manifest followed by the tensors) and a vocabulary
         *  file with one word per line. */
        fun parse(asset: ByteArray, vocabFile: ByteArray): NeuralNextWord {
            val file = ByteBuffer.wrap(asset).order(ByteOrder.LITTLE_ENDIAN)
            val magic = ByteArray(4).also { file.get(it) }
            require(String(magic) == "IWN1") { "not a next-word asset" }
            // Layout: 4 magic bytes, a little-endian int32 manifest length, the JSON manifest from
            // byte 8, then the tensors back to back in manifest order.
            val manifestLength = file.int
            val json = JSONObject(String(asset, 8, manifestLength))
            file.position(8 + manifestLength)

            val config = json.getJSONObject("config")
            val modelShape = Shape(
                vocab = config.getInt("vocab"), dim = config.getInt("dim"),
                context = config.getInt("context"), layers = config.getInt("layers"),
                heads = config.getInt("heads"), ffn = config.getInt("ffn"),
            )

            val tensors = HashMap<String, Tensor>(32)
            val entries = json.getJSONArray("tensors")
            for (i in 0 until entries.length()) {
                val entry = entries.getJSONObject(i)
                val name = entry.getString("name")
                val bytes = entry.getInt("bytes")
                val shape = entry.getJSONArray("shape")
                // A one-dimensional shape becomes a single row.
                val rows = if (shape.length() > 1) shape.getInt(0) else 1
                val columns = if (shape.length() > 1) shape.getInt(1) else shape.getInt(0)
                val start = file.position()
                val codes: ByteArray
                val floats: FloatArray
                val scales: FloatArray
                when (entry.getString("dtype")) {
                    /** Stored row-major, the order the matrix product reads. */
                    "i8" -> { codes = ByteArray(bytes).also { file.get(it) }; floats = FloatArray(0); scales = FloatArray(0) }
                    "f32" -> { codes = ByteArray(0); floats = FloatArray(bytes / 4).also { file.asFloatBuffer().get(it) }; scales = FloatArray(0); file.position(start + bytes) }
                    else -> throw IllegalArgumentException("$name has a dtype this reader does not know")
                }
                tensors[name] = Tensor(rows, columns, codes, floats, scales)
                // Each tensor must take exactly its declared byte count or every later offset
                // would be off.
                require(file.position() == start + bytes) { "$name is not $bytes bytes" }
            }
            /** `foo.scale` holds the per-row scales for `foo`; this attaches them. */
            for ((name, scale) in tensors.toList()) {
                if (!name.endsWith(".scale")) continue
                val weight = tensors[name.removeSuffix(".scale")] ?: throw IllegalArgumentException("$name has no matrix")
                require(scale.floats.size == weight.rows) { "$name has ${scale.floats.size} scales for ${weight.rows} rows" }
                tensors[name.removeSuffix(".scale")] = Tensor(weight.rows, weight.columns, weight.codes, weight.floats, scale.floats)
            }

            // Blank lines are dropped, so line order after that sets each word's id.
            val words = String(vocabFile).split('\n').filter { it.isNotEmpty() }
            require(words.size == modelShape.vocab) { "${words.size} words for a ${modelShape.vocab}-word model" }
            // A repeated word keeps its last position as its id.
            val index = words.withIndex().associate { it.value to it.index }
            return NeuralNextWord(words, index, modelShape, tensors)
        }
    }
}

package app.inmost.swipe

import app.inmost.keyboard.KeyboardLayout
import app.inmost.nextword.FrequencyPrior
import app.inmost.text.Edits
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

object Swipe {
  /** Resample every swipe to the same point count. */
  const val SAMPLES = 24

  /** The fewest letters a word must have to be proposed by the swipe decoder. */
  const val MIN_LETTERS = 1

  /** The fewest distinct keys a swipe must cross to be decoded as a word. */
  const val MIN_KEYS = 2

  /**
   * A candidate is a near-tie when its cost is within this relative margin of the best one's, so
   * `first * (1 + BAND) + floor` is the bar. Frequency may reorder the near-ties.
   */
  const val BAND = 0.3

  /** Relative shape margin a word must stay within (or beat) to be lifted by [settled] or [led]. */
  const val SENTENCE_BAND = 0.3

  const val LIVE_BY_PATH = true

  /** Weight of the frequency prior's penalty added to a near-tie's cost. */
  const val PRIOR_WEIGHT = 0.8

  /** Absolute margin added to the band's bar on top of the relative one. */
  const val BAND_FLOOR = 0.0

  /** Shortlist size of the path decoder, ordered by the cheap score. */
  const val PREFILTER = 400

  /** Longest word the path decoder considers. */
  private const val MAX_LENGTH = 13

  /** Weight of the distance between the trail's start and the word's first key. */
  private const val START = 1.0

  /** Weight of the distance between the trail's end and the word's last key. */
  private const val END = 0.5

  /** Weight of the trail's residual distance from the word's line in [cost]. */
  private const val COVER = 0.3

  /** From this length on, [Dictionary.near] only keeps words sharing the first or last letter. */
  private const val START_LETTERS = 3

  /** The distinct consecutive letter keys of a path, lowercased; anything else is skipped. */
  fun keys(path: List<String>): List<Char> {
    val out = ArrayList<Char>()
    for (s in path) {
      // Entries longer than one character are dropped, and repeats collapse: h, e, l, l, o gives
      // h, e, l, o.
      val c = s.lowercase().singleOrNull() ?: continue
      if (c in 'a'..'z' && out.lastOrNull() != c) out.add(c)
    }
    return out
  }

  /** A word spelled as a key path, one letter per step. */
  fun path(word: String): List<String> = word.map { it.toString() }

  /** The keys the points pass over, in order, with consecutive repeats collapsed. */
  fun crossedKeys(points: List<Pair<Float, Float>>, keys: Map<Char, KeyboardLayout.KeyBox>): List<String> {
    val out = ArrayList<Char>()
    for ((x, y) in points) {
      // Where boxes overlap, the first entry wins. Points off every key are skipped without ending
      // a run, so a, gap, a yields a single a.
      val hit = keys.entries.firstOrNull { (_, box) ->
        x >= box.left && x <= box.right && y >= box.top && y <= box.bottom
      } ?: continue
      if (out.lastOrNull() != hit.key) out.add(hit.key)
    }
    return out.map { it.toString() }
  }

  /** Whether the word's letters can be walked, in order, along the keys of the path. */
  fun fits(word: String, path: List<String>): Boolean = walked(word.lowercase(), keys(path)) != null

  /**
   * The gesture resampled to [SAMPLES] points evenly along its length. A gesture shorter than one
   * unit collapses to its first point.
   */
  fun trace(gesture: SwipeGesture): Trace {
    val points = gesture.points
    if (points == 0) return Trace(FloatArray(0), FloatArray(0), 0)
    if (points == 1) return Trace(floatArrayOf(gesture.x(0)), floatArrayOf(gesture.y(0)), 1)
    var total = 0f
    for (i in 1 until points) {
      total += hypot(gesture.x(i) - gesture.x(i - 1), gesture.y(i) - gesture.y(i - 1))
    }
    // Gestures under one pixel of travel are treated as taps.
    if (total < 1f) return Trace(floatArrayOf(gesture.x(0)), floatArrayOf(gesture.y(0)), 1)

    val xs = FloatArray(SAMPLES)
    val ys = FloatArray(SAMPLES)
    xs[0] = gesture.x(0)
    ys[0] = gesture.y(0)
    // SAMPLES - 1 steps put the first sample on the start and the last on the end: a 230-pixel
    // gesture gives a step of 10.
    val step = total / (SAMPLES - 1)
    var filled = 1
    var next = step
    var walked = 0f
    var i = 1
    while (i < points && filled != SAMPLES) {
      val ax = gesture.x(i - 1)
      val ay = gesture.y(i - 1)
      val dx = gesture.x(i) - ax
      val dy = gesture.y(i) - ay
      val hop = hypot(dx, dy)
      // One hop may hold several samples; zero-length hops are skipped so t never divides by zero.
      while (filled < SAMPLES && hop > 0f && walked + hop >= next) {
        val t = (next - walked) / hop
        xs[filled] = dx * t + ax
        ys[filled] = t * dy + ay
        filled++
        next += step
      }
      walked += hop
      i++
    }
    // Pad any samples lost to rounding with the last point.
    while (filled < SAMPLES) {
      xs[filled] = gesture.x(points - 1)
      ys[filled] = gesture.y(points - 1)
      filled++
    }
    return Trace(xs, ys, SAMPLES)
  }

  /**
   * The candidates within the band of the best one are marked as near-ties and reordered by their
   * cost plus the weighted frequency penalty; the rest follow in their order.
   */
  fun band(
    candidates: List<Candidate>,
    prior: FrequencyPrior = FrequencyPrior.NONE,
    weight: Double = PRIOR_WEIGHT,
    band: Double = BAND,
    floor: Double = BAND_FLOOR,
  ): List<Candidate> {
    // Fewer than two candidates are returned untouched, and nearTie is not set on them.
    if (candidates.size < 2) return candidates
    // Assumes the list is sorted by ascending cost. With a best cost of 2.0, band 0.3 and floor 0,
    // the bar is 2.6.
    val bar = candidates.first().cost * (1 + band) + floor
    // takeWhile stops at the first cost over the bar, so this only holds on sorted input.
    val tied = candidates.takeWhile { it.cost <= bar }

    val live = tied
      .map { it.copy(cost = it.cost + weight * prior.penalty(it.word), nearTie = true) }
      .sortedWith(byCost)
    val rest = candidates.drop(tied.size).map { it.copy(nearTie = false) }
    return live + rest
  }

  /**
   * Decode a swipe into ranked word candidates, best first, or empty when there is nothing to
   * propose. `prior` softly reorders the near-ties by how common a word is.
   */
  fun decode(
    trace: Trace?,
    path: List<String>,
    keys: Map<Char, KeyboardLayout.KeyBox>,
    words: Collection<String>,
    limit: Int = 3,
    prior: FrequencyPrior = FrequencyPrior.NONE,
    weight: Double = PRIOR_WEIGHT,
    band: Double = BAND,
    floor: Double = BAND_FLOOR,
  ): List<Candidate> {
    val crossed = keys(path)
    // A single crossed key proposes that letter itself, at zero cost.
    if (crossed.size == 1) return listOf(Candidate(crossed.first().toString(), 0.0)).take(limit)
    // This also covers an empty path, and a trace too short to align.
    if (crossed.size < 2 || trace == null || trace.size < 2) return emptyList()
    if (keys.isEmpty()) return emptyList()

    // The first key's box stands for every key; the floor of 1 keeps the division safe.
    val size = keySize(keys)
    val sample = flat(trace)
    val first = crossed.first()
    val last = crossed.last()
    // One bit per letter, a at bit 0 to z at bit 25; keys() yields only a to z, so every shift
    // fits an Int. Crossing c, a, t sets bits 2, 0 and 19.
    val pass = crossed.fold(0) { m, k -> m or (1 shl (k.code - 'a'.code)) }

    // The word must start on the first key and end on the last, and may pass through at most
    // [SLIPPED] keys the swipe never crossed.
    val filtered =
      words.asSequence()
        .map { it.lowercase() }
        .distinct()
        .filter { it.length >= MIN_LETTERS && it.first() == first && it.last() == last }
        .filter { slipped(it, pass) <= SLIPPED }
        .mapNotNull { word ->
          ideal(word, keys)?.let { Candidate(word, cost(it, sample) / size) }
        }
        .sortedWith(byCost)
        .toList()

    return Swipe.band(filtered, prior, weight, band, floor).take(limit)
  }

  /** Counts the word's letters, repeats collapsed, whose keys the swipe never crossed. */
  private fun slipped(word: String, visited: Int): Int {
    var slips = 0
    var last = ' '
    for (c in word) {
      if (c == last) continue
      last = c
      // A letter counts as slipped when its bit is missing from the crossed mask. Repeats were
      // skipped above, so "ll" counts at most once.
      if (visited and (1 shl (c.code - 'a'.code)) == 0) slips++
    }
    return slips
  }

  /** Most letters a word may have off the crossed keys and still be decoded. */
  private const val SLIPPED = 2

  /** Average key size, to turn the distance into key units. */
  private fun keySize(keys: Map<Char, KeyboardLayout.KeyBox>): Float {
    val k = keys.values.first()
    return ((k.width + k.height) / 2f).coerceAtLeast(1f)
  }

  // ---- Path-first decode ----------------------------------------------------------------
  // The shortlist is ordered by a cheap endpoint and length score, then reranked by shape.

  /**
   * Shape-first words for a pixel trail against a real layout, best first. Words with a learned
   * template always join the rerank and may be scored off that template.
   */
  fun decodeByPath(
    trail: SwipeTrail.Trail?,
    path: List<String>,
    layout: SwipeTrail.Layout?,
    words: Collection<String>,
    limit: Int = 3,
    learned: SwipeStore.Learned = SwipeStore.Learned.NONE,
    prior: FrequencyPrior = FrequencyPrior.NONE,
    weight: Double = PRIOR_WEIGHT,
    band: Double = BAND,
    floor: Double = BAND_FLOOR,
    known: (String) -> Boolean = { true },
  ): List<Candidate> {
    if (trail == null || layout == null || layout.keys.isEmpty()) return emptyList()
    val crossed = keys(path)
    if (crossed.size < 2) return emptyList()

    // associateBy keeps the last template listed for a word.
    val shots = learned.templates.associateBy { it.word }
    val rank = learned.ranking

    // Shortlist by the cheap score plus the weighted frequency penalty.
    val prefilter = words.asSequence()
      .map { it.lowercase() }
      .distinct()
      .filter { it.length in MIN_LETTERS..MAX_LENGTH }
      .mapNotNull { word ->
        cheap(word, trail, layout, rank)?.let { word to (it + weight * prior.penalty(word)) }
      }
      .sortedWith(compareBy({ it.second }, { it.first }))
      .take(PREFILTER)
      .map { it.first }
      .toList()
    // Every word with a learned template is scored, even when the prefilter cut it.
    val bound = if (shots.isEmpty()) prefilter else (prefilter + shots.keys.toList()).distinct()

    // Each word scores by the better of its ideal-line shape and its template, and a template's
    // use count earns a discount.
    val candidates = bound.mapNotNull { word ->
      val lineShape = shape(word, trail, layout, rank)
      val shotShape = shots[word]?.let { templateCost(it, trail, rank) }
      if (lineShape == null && shotShape == null) null
      else Candidate(
        word,
        minOf(lineShape ?: Double.MAX_VALUE, shotShape ?: Double.MAX_VALUE) -
          (shots[word]?.let { rank.frequency * minOf(0.3, it.count * 0.05) } ?: 0.0),
        personal = !known(word),
      )
    }.sortedWith(byCost)

    return SwipeDrawn.of(Swipe.band(candidates, prior, weight, band, floor).take(limit), trail, layout)
  }

  /** The cheap score ordering the prefilter: endpoint proximity against the first and last key
   * centres plus a length mismatch. */
  private fun cheap(
    word: String, trail: SwipeTrail.Trail, layout: SwipeTrail.Layout, rank: SwipeStore.Ranking,
  ): Double? {
    val center = centers(word, layout) ?: return null
    val pitch = layout.pitch
    // The flat array holds the first key's centre at indices 0 and 1 and the last key's centre in
    // the final two slots. Dividing by the pitch turns pixels into key units.
    val start = hypot(center[0] - trail.x(0), center[1] - trail.y(0)) / pitch
    val end = hypot(
      center[center.size - 2] - trail.x(trail.size - 1),
      center[center.size - 1] - trail.y(trail.size - 1),
    ) / pitch
    val ideal = arc(center)
    // The mismatch is relative to the longer of the two lengths: an ideal of 300 against a trail
    // of 240 gives 60 / 300 = 0.2. The 1e-4 floor keeps the division finite when both are zero.
    val mismatch = abs(ideal - trail.length) / maxOf(ideal, trail.length, 1e-4f)
    // A missed end key weighs half as much as a missed start key.
    return start * START + end * END + rank.length * mismatch
  }

  /**
   * Final ordering. With a prior, the candidates drawn within [band] of the best are settled and
   * hoisted by the prior ahead of the rest; a used leader may yield to a better-shaped word; and
   * personal words go after the others.
   */
  fun commonest(
    candidates: List<Candidate>,
    prior: FrequencyPrior = FrequencyPrior.NONE,
    band: Double = 1.0,
    repeat: Boolean = true,
    sentence: Boolean = true,
    sentenceBand: Double = SENTENCE_BAND,
  ): List<Candidate> {
    if (candidates.size < 2) return candidates
    // Without a prior, no banding happens; only the used-leader lift and the personal split apply.
    val clear = if (prior.size == 0) candidates
    else banded(candidates, prior, band, sentenceBand, sentence)
    val led = if (repeat) led(clear, band, sentenceBand) else clear
    return if (candidates.any { it.personal }) {
      // The two filters keep each group's order, so personal words move to the end as a stable
      // block.
      led.filter { !it.personal } + led.filter { it.personal }
    } else {
      led
    }
  }

  /**
   * When the leader is used, lift the best-shaped unused word that is drawn within [band] of the
   * best drawn distance and whose shape beats the leader's by the sentence margin.
   */
  private fun led(list: List<Candidate>, band: Double, sentenceBand: Double): List<Candidate> {
    val top = list.first()
    if (!top.used) return list
    // drawn defaults to infinity, so when no candidate sets it the floor is infinite and every
    // candidate falls inside the band.
    val floor = list.minOf { it.drawn }
    val risen = list
      .filter { !it.used && it.drawn <= floor + band && it.shape * (1 + sentenceBand) <= top.shape }
      .minByOrNull { it.shape } ?: return list
    // Dropping by word, not by identity, also removes any other entry with the same word.
    return listOf(risen) + list.filter { it.word != risen.word }
  }

  /** Splits at [band] above the best drawn distance; the words inside are settled, the rest hoisted. */
  private fun banded(
    candidates: List<Candidate>,
    prior: FrequencyPrior,
    band: Double,
    sentenceBand: Double,
    sentence: Boolean,
  ): List<Candidate> {
    val floor = candidates.minOf { it.drawn }
    val inside = candidates.filter { it.drawn <= floor + band }
    val outside = candidates.filter { it.drawn > floor + band }
    return settled(inside, prior, sentenceBand, sentence) + hoisted(outside, prior)
  }

  /**
   * A chosen word whose shape is within [sentenceBand] of the best shape takes the first slot; the
   * rest are hoisted by the prior.
   */
  private fun settled(
    band: List<Candidate>,
    prior: FrequencyPrior,
    sentenceBand: Double,
    sentence: Boolean,
  ): List<Candidate> {
    if (!sentence) return hoisted(band, prior)
    val settle = band.minOf { it.shape } * (1 + sentenceBand)
    // The first chosen word in list order wins, not the best-shaped one, as long as it is inside
    // the settle bar.
    val chosen = band.firstOrNull { it.chosen && it.shape <= settle }
      ?: return hoisted(band, prior)
    return listOf(chosen) + hoisted(band.filter { it.word != chosen.word }, prior)
  }

  /** Words the prior knows move ahead of those it doesn't, each group keeping its order. */
  private fun hoisted(band: List<Candidate>, prior: FrequencyPrior): List<Candidate> {
    val known = band.filter { prior.rankOf(it.word) >= 0 }
    // When the prior knows none of the words, the list keeps its order.
    if (known.isEmpty()) return band
    return known + band.filter { prior.rankOf(it.word) < 0 }
  }

  /**
   * The trail's chamfer distance to the word's ideal line in pitches, plus the length mismatch and
   * the endpoint terms.
   */
  private fun shape(
    word: String, trail: SwipeTrail.Trail, layout: SwipeTrail.Layout,
    rank: SwipeStore.Ranking,
  ): Double? {
    val line = line(word, layout) ?: return null
    val pitch = layout.pitch
    val start = hypot(line[0] - trail.x(0), line[1] - trail.y(0)) / pitch
    val end = hypot(
      line[line.size - 2] - trail.x(trail.size - 1),
      line[line.size - 1] - trail.y(trail.size - 1),
    ) / pitch
    val ideal = arc(line)
    val mismatch = abs(ideal - trail.length) / maxOf(ideal, trail.length, 1e-4f)
    return rank.chamfer * chamfer(trail, line, layout.pitch) + rank.length * mismatch + start * START + end * END
  }

  /**
   * The same chamfer distance [shape] scores a dictionary word by, computed off a stored template
   * instead of the ideal key centres, plus the length mismatch.
   */
  private fun templateCost(
    template: SwipeStore.Template,
    trail: SwipeTrail.Trail,
    rank: SwipeStore.Ranking,
  ): Double {
    // Reads 64 points from the template, so a template must hold at least 64.
    val n = SwipeTrail.POINTS
    val line = FloatArray(n * 2) { i ->
      if (i % 2 == 0) template.x(i / 2) else template.y(i / 2)
    }
    val ideal = arc(line)
    val mismatch = abs(ideal - trail.length) / maxOf(ideal, trail.length, 1e-4f)
    return rank.chamfer * chamfer(trail, line, template.pitch) + rank.length * mismatch
  }

  /** Symmetric chamfer distance in pitches between the sampled trail and a line: the mean nearest
   * distance drawn-to-ideal plus ideal-to-drawn, halved. */
  private fun chamfer(trail: SwipeTrail.Trail, line: FloatArray, pitch: Float): Double {
    // Compares 64 trail points against 64 line points both ways, 4096 distance pairs per pass, so
    // the trail must hold at least 64 samples.
    val n = SwipeTrail.POINTS
    var forward = 0.0
    var backward = 0.0
    for (i in 0 until n) {
      val x = trail.x(i)
      val y = trail.y(i)
      var best = Float.MAX_VALUE
      for (j in 0 until n) {
        val dx = line[j * 2] - x
        val dy = line[j * 2 + 1] - y
        val d = dx * dx + dy * dy
        if (d < best) best = d
      }
      forward += sqrt(best.toDouble())
    }
    for (j in 0 until n) {
      val lx = line[j * 2]
      val ly = line[j * 2 + 1]
      var best = Float.MAX_VALUE
      for (i in 0 until n) {
        val dx = trail.x(i) - lx
        val dy = trail.y(i) - ly
        val d = dx * dx + dy * dy
        if (d < best) best = d
      }
      backward += sqrt(best.toDouble())
    }
    // Dividing by 2n turns the two sums into the mean of the two directed averages; dividing by
    // the pitch puts the result in key units.
    return (forward + backward) / (2.0 * n * pitch)
  }

  /** The word's letter centres in pixels, as a flat x/y list, or null when it walks off the board. */
  private fun centers(word: String, layout: SwipeTrail.Layout): FloatArray? {
    val walked = layout.keysOf(word) ?: return null
    return FloatArray(walked.size * 2) { i ->
      val key = walked[i / 2]
      if (i % 2 == 0) key.cx else key.cy
    }
  }

  /** The poly-line through a word's key centres, resampled to 64 points evenly along its arc. */
  private fun line(word: String, layout: SwipeTrail.Layout): FloatArray? {
    // A word of one key gets its centre doubled, as [ideal] does, so the line has two ends.
    val c = centers(word, layout)?.let { if (it.size == 2) it + it else it } ?: return null
    val n = SwipeTrail.POINTS
    val out = FloatArray(n * 2)
    val segments = c.size / 2
    var hop = hypot(c[2] - c[0], c[3] - c[1])
    var acc = 0f
    var seg = 1
    val total = arc(c)
    // A zero-length word line gets a zero step, so every sample lands on the first centre.
    val step = if (total <= 0f) 0f else total / (n - 1)
    out[0] = c[0]
    out[1] = c[1]
    for (i in 1 until n) {
      val target = i * step
      // Moves to the segment that contains the target arc length, but never past the last segment.
      while (seg < segments - 1 && acc + hop < target) {
        acc += hop
        seg += 1
        hop = hypot(c[seg * 2] - c[(seg - 1) * 2], c[seg * 2 + 1] - c[(seg - 1) * 2 + 1])
      }
      // Clamping absorbs float overshoot, so a sample never leaves its segment.
      val t = if (hop <= 0f) 0f else ((target - acc) / hop).coerceIn(0f, 1f)
      out[i * 2] = c[(seg - 1) * 2] + t * (c[seg * 2] - c[(seg - 1) * 2])
      out[i * 2 + 1] = c[(seg - 1) * 2 + 1] + t * (c[seg * 2 + 1] - c[(seg - 1) * 2 + 1])
    }
    return out
  }

  /** Total arc length of a flat (x,y) polyline. */
  private fun arc(line: FloatArray): Float {
    val n = line.size / 2
    var len = 0f
    for (i in 1 until n) len += hypot(line[i * 2] - line[(i - 1) * 2], line[i * 2 + 1] - line[(i - 1) * 2 + 1])
    return len
  }

  private fun ideal(word: String, keys: Map<Char, KeyboardLayout.KeyBox>): FloatArray? {
    if (word.length < MIN_LETTERS) return null
    val pts = ArrayList<Float>(word.length * 2)
    var last = ' '
    for (c in word) {
      // Non-letters are skipped and runs of one letter collapse, matching the collapsed key path.
      if (!c.isLetter() || c == last) continue
      val k = keys[c] ?: return null
      pts.add(k.centerX)
      pts.add(k.centerY)
      last = c
    }
    // A word with one distinct key, such as "aa", gets its point doubled, so the line always has
    // the two ends that anchored() overwrites.
    if (pts.size == 2) pts.addAll(pts)
    return if (pts.size >= 4) pts.toFloatArray() else null
  }

  private fun cost(ideal: FloatArray, stroke: FloatArray): Double {
    // The ends are snapped onto the stroke, so in this decoder the start and end offsets add no
    // cost; only the first and last key filter checks them.
    val line = anchored(ideal, stroke)
    val n = stroke.size / 2

    // How much of the trail the candidate word does not account for.
    var residual = 0.0
    for (i in 0 until n) {
      val d = distanceToLine(line, stroke[i * 2], stroke[i * 2 + 1])
      residual += d * d
    }

    // How much of the word's line the trail does not follow.
    val coverage = alignment(stroke, resample(line, SAMPLES))
    // Warping coverage is the main term; the RMS residual off the line adds a 0.3-weighted share.
    return coverage + sqrt(residual / n) * COVER
  }

  /** The word's line with its endpoints snapped onto those of the stroke; the middle is left alone. */
  private fun anchored(ideal: FloatArray, stroke: FloatArray): FloatArray {
    val line = ideal.copyOf()
    line[0] = stroke[0]
    line[1] = stroke[1]
    line[line.size - 2] = stroke[stroke.size - 2]
    line[line.size - 1] = stroke[stroke.size - 1]
    return line
  }

  /** Dynamic time warping between the stroke and the line: each step advances along the stroke,
   * the line or both, never back. Returns the root mean squared cost of the best alignment. */
  private fun alignment(stroke: FloatArray, line: FloatArray): Double {
    val pts = stroke.size / 2
    val w = line.size / 2
    var prev = DoubleArray(w)
    // First row: stroke point 0 is matched against line points 0..j, with costs accumulating along
    // the line.
    for (j in 0 until w) prev[j] = squared(stroke, 0, line, j) + if (j == 0) 0.0 else prev[j - 1]
    var cur = DoubleArray(w)
    for (i in 1 until pts) {
      for (j in 0 until w) {
        val d = squared(stroke, i, line, j)
        // Column 0 can only be reached from the row above; other cells take the cheapest of stay,
        // advance the line, or advance both.
        val from = when {
          j == 0 -> prev[j]
          else -> minOf(prev[j], cur[j - 1], prev[j - 1])
        }
        cur[j] = d + from
      }
      // The rows are swapped rather than reallocated; every cell of cur is rewritten on the next
      // row, so stale values never leak.
      val swap = prev
      prev = cur
      cur = swap
    }
    // Normalises by the path bound pts + w: with 24 stroke points and 24 line points, the sum is
    // divided by 48.
    return sqrt(prev[w - 1] / (pts + w))
  }

  private fun squared(one: FloatArray, i: Int, other: FloatArray, j: Int): Double {
    val dx = (one[i * 2] - other[j * 2]).toDouble()
    val dy = (one[i * 2 + 1] - other[j * 2 + 1]).toDouble()
    return dx * dx + dy * dy
  }

  private fun resample(line: FloatArray, n: Int): FloatArray {
    val pts = line.size / 2
    val out = FloatArray(n * 2)
    val cum = DoubleArray(pts)
    for (i in 1 until pts) {
      cum[i] = cum[i - 1] + hypot(
        (line[i * 2] - line[(i - 1) * 2]).toDouble(),
        (line[i * 2 + 1] - line[(i - 1) * 2 + 1]).toDouble(),
      )
    }
    val total = cum[pts - 1]
    var seg = 1
    for (i in 0 until n) {
      // A zero-length line puts every sample at its first point.
      val target = if (total <= 0) 0.0 else i.toDouble() * total / (n - 1)
      while (seg < pts - 1 && cum[seg] < target) seg++
      val span = cum[seg] - cum[seg - 1]
      val t = if (span <= 0) 0.0 else ((target - cum[seg - 1]) / span).coerceIn(0.0, 1.0)
      out[i * 2] = (line[(seg - 1) * 2] + t * (line[seg * 2] - line[(seg - 1) * 2])).toFloat()
      out[i * 2 + 1] = (line[(seg - 1) * 2 + 1] + t * (line[seg * 2 + 1] - line[(seg - 1) * 2 + 1])).toFloat()
    }
    return out
  }

  /** Shortest distance from a point to a flattened polyline, returning early once within [stop]. */
  internal fun distanceToLine(line: FloatArray, x: Float, y: Float, stop: Double = 0.0): Double {
    val pts = line.size / 2
    if (pts == 0) return 0.0
    if (pts == 1) return hypot((x - line[0]).toDouble(), (y - line[1]).toDouble())
    var best = Double.MAX_VALUE
    for (i in 1 until pts) {
      val ax = line[(i - 1) * 2]
      val ay = line[(i - 1) * 2 + 1]
      val bx = line[i * 2]
      val by = line[i * 2 + 1]
      best = minOf(best, segmentDistance(ax, ay, bx, by, x, y))
      // With the default stop of 0, the loop exits early only on an exact hit.
      if (best <= stop) return best
    }
    return best
  }

  private fun segmentDistance(ax: Float, ay: Float, bx: Float, by: Float, px: Float, py: Float): Double {
    val dx = (bx - ax).toDouble()
    val dy = (by - ay).toDouble()
    val length2 = dx * dx + dy * dy
    // The projection is clamped to the segment, and a zero-length segment falls back to its start
    // point.
    val t = if (length2 <= 0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / length2).coerceIn(0.0, 1.0)
    return hypot(px - (ax + dx * t), py - (ay + dy * t))
  }

  private fun flat(trace: Trace): FloatArray =
    FloatArray(trace.size * 2) { i -> if (i % 2 == 0) trace.x(i / 2) else trace.y(i / 2) }

  /** Indices of the keys the word's letters land on, walked in order along [keys], or null when
   * the word cannot be walked along them. */
  private fun walked(word: String, keys: List<Char>): List<Int>? {
    val out = ArrayList<Int>(word.length)
    var from = 0
    var last = ' '
    for (c in word) {
      // A repeated letter is skipped only once it has matched a key, so "ll" needs a single l on
      // the path.
      if (!c.isLetter() || (c == last && out.isNotEmpty())) continue
      var hit = -1
      // The earliest match wins; a greedy in-order search is enough to decide whether the letters
      // form a subsequence.
      for (k in from until keys.size) {
        if (keys[k] == c) {
          hit = k
          break
        }
      }
      if (hit < 0) return null
      from = hit + 1
      out.add(hit)
      last = c
    }
    return out
  }

  /**
   * Ties on cost go to words containing an apostrophe, then shorter words, then alphabetical
   * order.
   */
  val byCost = compareBy<Candidate>({ it.cost }, { if (it.word.any { c -> c == '\'' }) 0 else 1 }, { it.word.length }, { it.word })

  data class Candidate(
    val word: String,
    val cost: Double,
    val nearTie: Boolean = false,
    /** The shape distance before any frequency adjustment, read by [settled] and [led]. */
    val shape: Double = cost,
    /** Drawn distance that [banded] and [led] band on; infinite when unset. */
    val drawn: Double = Double.POSITIVE_INFINITY,
    val personal: Boolean = false,
    /** Marks a word [settled] may lift to the first slot. */
    val chosen: Boolean = false,
    /** Marks a word [led] may look past when it leads. */
    val used: Boolean = false,
  )

  /** Known words of two letters or more, lowercased and indexed for swipe decoding. */
  class Dictionary(words: Collection<String>) {
    private val known = HashSet<String>(words.size)
    // The lazy groups are built from the finished set on first use, after init has filled it.
    private val byFirst by lazy { known.groupBy { it.first() } }
    private val byLength by lazy { known.groupBy { it.length } }
    /** Packed `first<<8 | last` → words, for [candidates] and [shortlist]. */
    private val byEnds: Map<Int, List<String>>

    init {
      for (word in words) {
        val lower = word.lowercase()
        if (lower.length >= 2) known.add(lower)
      }
      // The key packs first << 8 | last: for "cat", 99 shl 8 or 116 = 25460.
      byEnds = known.groupBy { it.first().code shl 8 or it.last().code }
    }

    /**
     * Every known word of a length within one of [word] that [Edits.oneApart] puts one edit away.
     * From [START_LETTERS] letters on, a neighbour must share the first or the last letter.
     */
    fun near(word: String): List<String> {
      val lower = word.lowercase()
      val first = lower.firstOrNull() ?: return emptyList()
      val last = lower.last()
      val anchored = lower.length >= START_LETTERS
      val out = ArrayList<String>(8)
      // Lengths run from one shorter to one longer, the only lengths one edit can reach.
      for (n in (lower.length - 1)..(lower.length + 1)) {
        for (candidate in byLength[n] ?: emptyList()) {
          // From three letters on, a neighbour differing at both ends is skipped without running
          // the edit check.
          if (anchored && candidate.first() != first && candidate.last() != last) continue
          if (candidate == lower) continue
          if (Edits.oneApart(lower, candidate)) out.add(candidate)
        }
      }
      return out
    }

    val size: Int get() = known.size

    fun isWord(word: String): Boolean = word.lowercase() in known

    fun candidates(
      trace: Trace?,
      path: List<String>,
      keys: Map<Char, KeyboardLayout.KeyBox>,
      limit: Int = 3,
      prior: FrequencyPrior = FrequencyPrior.NONE,
      weight: Double = PRIOR_WEIGHT,
      band: Double = BAND,
      floor: Double = BAND_FLOOR,
      extra: Collection<String> = emptyList(),
    ): List<Candidate> {
      val touched = keys(path)
      // One crossed key decodes against that letter alone, with no prior and no band.
      if (touched.size == 1) return decode(trace, path, keys, listOf(touched.first().toString()), limit)
      if (touched.size < 2) return emptyList()
      // This decoder only looks at words whose ends match the crossed first and last keys exactly.
      val bucket = byEnds[(touched.first().code shl 8) or touched.last().code] ?: return emptyList()
      return decode(trace, path, keys, withExtra(bucket, extra), limit, prior, weight, band, floor)
    }

    /** The real-layout counterpart of [candidates]: shortlist by end keys (see [shortlist]), then
     * shape-first scoring against the geometry, reranked by learned templates and frequency.
     * Words outside the dictionary are marked personal. */
    fun candidatesByPath(
      trail: SwipeTrail.Trail?,
      path: List<String>,
      layout: SwipeTrail.Layout?,
      limit: Int = 3,
      learned: SwipeStore.Learned = SwipeStore.Learned.NONE,
      prior: FrequencyPrior = FrequencyPrior.NONE,
      weight: Double = PRIOR_WEIGHT,
      band: Double = BAND,
      floor: Double = BAND_FLOOR,
      extra: Collection<String> = emptyList(),
    ): List<Candidate> {
      val shortlist = shortlist(trail, path, layout)
      // isWord flags any extra word outside the dictionary as personal.
      return decodeByPath(trail, path, layout, withExtra(shortlist, extra), limit, learned, prior, weight, band, floor, ::isWord)
    }

    private fun withExtra(shortlist: Collection<String>, extra: Collection<String>): List<String> {
      if (extra.isEmpty()) return shortlist.toList()
      val extras = extra.map { it.lowercase() }
      // Shortlist words come first and extras after, with duplicates dropped.
      return (shortlist + extras).distinct()
    }

    /** The path-decoder shortlist: dictionary words whose end keys are both plausible for the
     * trail's start and end. Deduped. */
    fun shortlist(trail: SwipeTrail.Trail?, path: List<String>, layout: SwipeTrail.Layout?): List<String> {
      if (trail == null || layout == null) return emptyList()
      val crossed = keys(path)
      if (crossed.size < 2) return emptyList()
      // Open the crossed key and the three keys nearest each end of the trail, so a loose swipe
      // that clips the intended end key still finds its words.
      val startKeys = near(trail.x(0), trail.y(0), layout, crossed.first())
      val endKeys = near(trail.x(trail.size - 1), trail.y(trail.size - 1), layout, crossed.last())
      val out = ArrayList<String>(3200)
      val seen = HashSet<String>(3200)
      for (first in startKeys) for (last in endKeys) {
        val bucket = byEnds[(first.code shl 8) or last.code] ?: continue
        for (word in bucket) if (seen.add(word)) out.add(word)
      }
      return out
    }

    /** The crossed key plus the three keys nearest to a point. */
    private fun near(x: Float, y: Float, layout: SwipeTrail.Layout, crossed: Char): Set<Char> {
      val out = LinkedHashSet<Char>(4)
      out.add(crossed)
      // Sorts every key of the layout on each call; the set keeps the crossed key first.
      layout.keys.sortedBy { hypot(it.cx - x, it.cy - y) }.take(3).forEach { out.add(it.letter) }
      return out
    }
  }

  class Trace(private val xs: FloatArray, private val ys: FloatArray, val size: Int) {
    fun x(index: Int): Float = xs[index]
    fun y(index: Int): Float = ys[index]
  }
}

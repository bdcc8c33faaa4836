package app.inmost.record

import app.inmost.settings.PrefStore
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId

/**
 * The dictations delivered so far, newest first, with their running [Tally]. Both are kept as one
 * JSON value in the settings store, so every screen and service reads the same history.
 */
class History(private val store: PrefStore, private val zone: ZoneId = ZoneId.systemDefault()) {

    val entries: List<Dictation>
        get() = read().first

    val tally: Tally
        get() = read().second

    /** Adds a delivered dictation at the top and counts it. */
    fun record(text: String, seconds: Int, at: Long = System.currentTimeMillis()) {
        val (entries, tally) = read()
        write(listOf(Dictation(text, at, seconds)) + entries, tally.plus(text, seconds, day(at)))
    }

    /** Removes [entry] and uncounts it, as if it had never been said. */
    fun forget(entry: Dictation) {
        val (entries, tally) = read()
        if (entry !in entries) return
        write(entries - entry, tally.minus(entry.text, entry.seconds, day(entry.at)))
    }

    /** Empties the history, counts included. */
    fun clear() = store.remove(KEY)

    private fun day(at: Long): Long = Instant.ofEpochMilli(at).atZone(zone).toLocalDate().toEpochDay()

    private fun read(): Pair<List<Dictation>, Tally> {
        val raw = store.getString(KEY, null) ?: return emptyList<Dictation>() to Tally()
        val json = JSONObject(raw)
        val list = json.getJSONArray("entries")
        val entries = (0 until list.length()).map { i ->
            list.getJSONObject(i).let { Dictation(it.getString("text"), it.getLong("at"), it.getInt("seconds")) }
        }
        val t = json.getJSONObject("tally")
        val days = t.getJSONObject("days")
        val tally = Tally(
            takes = t.getInt("takes"),
            words = t.getInt("words"),
            seconds = t.getInt("seconds"),
            days = days.keys().asSequence().associate { it.toLong() to days.getInt(it) },
        )
        return entries to tally
    }

    private fun write(entries: List<Dictation>, tally: Tally) {
        val list = JSONArray()
        entries.forEach { list.put(JSONObject().put("text", it.text).put("at", it.at).put("seconds", it.seconds)) }
        val days = JSONObject()
        tally.days.forEach { (day, count) -> days.put(day.toString(), count) }
        val t = JSONObject().put("takes", tally.takes).put("words", tally.words)
            .put("seconds", tally.seconds).put("days", days)
        store.putString(KEY, JSONObject().put("entries", list).put("tally", t).toString())
    }

    companion object {
        const val KEY = "history"
    }
}

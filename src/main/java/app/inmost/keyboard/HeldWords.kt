package app.inmost.keyboard

/** Words Inmost is holding until you choose to insert them, with the take they came from and its seconds. */
internal class HeldWords(val take: String, val text: String, val seconds: Int = 0)

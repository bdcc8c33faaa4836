/*
 * Returns only samples added since the previous call, using a callback that reads from a sample
 * offset. It rereads from zero when the take id changes or the total shrinks.
 */
package app.inmost.dictation

class FreshPcm(private val take: (fromSample: Int) -> PcmTail) {
    private var seen = 0
    private var takeId: Int = Int.MIN_VALUE

    @Synchronized
    fun next(): FloatArray {
        var tail = take(seen)
        if (tail.take != takeId) {
            takeId = tail.take
            if (seen != 0) {
                seen = 0
                tail = take(0)
            }
        } else if (tail.total < seen) {
            seen = 0
            tail = take(0)
        }
        seen = tail.total
        return tail.samples
    }
}

package app.inmost.update

/**
 * Результат последней проверки обновлений и время, когда она была.
 *
 * [build] null — подходящей сборки не нашлось.
 */
data class UpdateAnswer(val checkedAt: Long, val build: PublishedBuild?) {

    /** Пора проверять снова: прошли сутки или часы переведены назад. */
    fun due(now: Long): Boolean = now < checkedAt || now - checkedAt >= DAY

    companion object {

        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, kept as Long to match millisecond timestamps.
         */
        const val DAY = 24 * 60 * 60 * 1000L
    }
}

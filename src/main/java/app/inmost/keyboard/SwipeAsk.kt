package app.inmost.keyboard

import app.inmost.swipe.Swipe
import app.inmost.swipe.SwipeTrail

/**
 * One request for the decode worker: the path letters and the raw geometry
 * behind them.
 */
data class SwipeAsk(
    val path: List<String>,
    val trace: Swipe.Trace?,
    val trail: SwipeTrail.Trail?,
    val layout: SwipeTrail.Layout?,
)

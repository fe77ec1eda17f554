package pigeon

import plugin.TileController

/** Waits for one tile of an overlay: the tile, or the error that came instead. */
class TileWorker(val controller: TileController, val zoom: Int) {
    /**
     * ReplyHandler sets one of these per reply; both stay null until then.
     */
    var tile: Any? = null
    var error: Exception? = null
}

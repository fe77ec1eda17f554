package player

/** Periods by uid, each with its position in the window. */
open class Timeline(val positions: Map<Any, Long> = emptyMap()) {
    fun isEmpty() = positions.isEmpty()

    /**
     * Fills and returns the given period; an unknown uid throws.
     */
    fun getPeriodByUid(uid: Any, period: Period) = period.apply { positionInWindowUs = positions.getValue(uid) }
}

/**
 * Later timelines win on duplicate uids.
 */
class ConcatenatedTimeline(vararg val timelines: Timeline) :
    Timeline(timelines.fold(emptyMap()) { all, timeline -> all + timeline.positions })

class Period {
    var positionInWindowUs = 0L
}

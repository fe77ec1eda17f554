package analytics

import android.os.SystemClock
import app.dispatch.PeriodKey
import inject.Source

/** The analytics listeners, each told of events by flag. */
class AnalyticsHub : ArrayList<(EventTime, Int, Any) -> Unit>() {
    val periodTracker = PeriodTracker()

    class PeriodTracker {
        var playingPeriod: PeriodKey? = null
        var readingPeriod: PeriodKey? = null
    }

    /**
     * Times come from SystemClock.elapsedRealtime, so they keep counting through deep sleep and
     * ignore wall-clock changes.
     */
    fun eventTimeFor(period: PeriodKey?) = EventTime(SystemClock.elapsedRealtime(), period)

    fun readingEventTime() = eventTimeFor(periodTracker.readingPeriod)

    /**
     * Listeners run in the order added, on the calling thread; one that throws stops the rest.
     */
    fun sendEvent(eventTime: EventTime, flag: Int, event: Any) = forEach { it(eventTime, flag, event) }
}

data class EventTime(val realtimeMs: Long, val period: PeriodKey?)

data class IndexedAction(val index: Int) {
    /** What the consumer waiting on an optional source does with its provider. */
    var onProvided: (Source) -> Unit = {}

    fun handle(provider: Source) = onProvided(provider)
}

data class NumberedEvent(val number: Int)

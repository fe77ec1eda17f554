/*
 * Keeps the player's current PlaybackState and fans changes out through the ListenerSet by flag.
 * It also holds video size and format, pending update fields, masking position and the analytics
 * hub.
 */
package player

import analytics.AnalyticsHub
import media.FrameSize
import media.MediaFormat
import wrap.Tagged

class PlayerCore(var playbackState: PlaybackState) {
    var videoSize: FrameSize? = null
    var videoFormat: MediaFormat? = null
    var pendingOperationAcks = 0
    var pendingDiscontinuityReason = 0
    var pendingDiscontinuity = false
    var maskingWindowIndex = 0
    var maskingPositionMs = 0L
    val listeners = ListenerSet()
    val analytics = AnalyticsHub()
    val sourceHolders: MutableList<SourceSnapshot> = ArrayList()
    val period = Period()

    inner class ComponentListener {
        val player get() = this@PlayerCore
    }

    /** Stores the state, then tells the listeners of a timeline change (flag 0) and a discontinuity (flag 11). */
    fun updatePlaybackInfo(
        state: PlaybackState,
        timelineChangeReason: Int,
        discontinuity: Boolean,
        discontinuityReason: Int,
        discontinuityPositionUs: Long,
        seekWindowIndex: Int,
    ) {
        val previous = playbackState
        playbackState = state
        // Timelines are compared by identity, so an equal but newly built timeline still counts as
        // a change.
        if (previous.timeline !== state.timeline) {
            listeners.send(0, timelineChangeReason)
        }
        if (discontinuity) {
            // The event pairs the position in microseconds with the reason, and it is sent after
            // the timeline event when both fire.
            listeners.send(11, Tagged(discontinuityPositionUs, discontinuityReason))
        }
    }
}

class ListenerSet : ArrayList<(Int, Any) -> Unit>() {
    /**
     * Calls every listener in insertion order with the same flag and event.
     */
    fun send(flag: Int, event: Any) = forEach { it(flag, event) }
}

data class PlaybackState(
    val timeline: Timeline,
    val periodKey: app.dispatch.PeriodKey,
    val positionUs: Long,
    val requestedPositionUs: Long,
)

class SourceSnapshot(var timeline: Timeline)

class DecoderStats

data class VideoSizeEvent(val size: FrameSize)

data class EventCapture(val eventTime: analytics.EventTime, val stats: DecoderStats, val kind: Int)

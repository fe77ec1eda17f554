/*
 * Exercises DispatchRunnable kinds that drive a player core. They cover a progressive period
 * receiving its seek index, renderer events reaching listeners and analytics, playback info
 * updates checked against pending acknowledgements, and delivery of player messages. A shared
 * PlayerCore records listener events in heard, and analytics events, together with the period they
 * were timed at, in sent. The analytics tracker is given distinct playing and reading periods, so
 * each test can tell which period an event used.
 */
package app.dispatch

import analytics.IndexedAction
import analytics.NumberedEvent
import extract.SeekIndex
import extract.UnseekableIndex
import media.FrameSize
import media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import player.ConcatenatedTimeline
import player.DecoderStats
import player.EventCapture
import player.PlaybackError
import player.PlaybackInfoUpdate
import player.PlaybackState
import player.PlayerCore
import player.PlayerMessage
import player.SourceSnapshot
import player.Timeline
import player.VideoSizeEvent
import rendering.RendererEvents
import wrap.Tagged

@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    /**
     * Given as a seek index duration to show that the value reaches the refresh listener
     * unchanged.
     */
    private val unset = -9223372036854775807L
    private val state = PlaybackState(Timeline(), PeriodKey("p"), 0, 0)
    private val core = PlayerCore(state)
    private val heard = ArrayList<Pair<Int, Any>>()
    private val sent = ArrayList<Triple<analytics.EventTime, Int, Any>>()

    init {
        core.listeners += { flag, event -> heard += flag to event }
        core.analytics += { time, flag, event -> sent += Triple(time, flag, event) }
        core.analytics.periodTracker.playingPeriod = PeriodKey("playing")
        core.analytics.periodTracker.readingPeriod = PeriodKey("reading")
    }

    private fun index(durationUs: Long) = object : SeekIndex {
        override fun durationUs() = durationUs

        override fun isSeekable() = true
    }

    private fun events() = RendererEvents(core.ComponentListener())

    @Test
    fun seekMapPreparesPeriod() {
        // The refresh listener throws, so the test fails if preparing a seekable period calls it.
        val period = ProgressivePeriod({ _, _, _ -> throw AssertionError() }, true)
        val seekIndex = index(5_000_000)
        DispatchRunnable(0, period, seekIndex).run()
        assertSame(seekIndex, period.seekMap)
        assertEquals(5_000_000, period.durationUs)
        assertEquals(1, period.dataType)
        assertTrue(period.prepared)
    }

    @Test
    fun preparedPeriodWithIcyHeadersRefreshesUnseekableLive() {
        val refreshed = ArrayList<List<Any>>()
        val period = ProgressivePeriod({ d, s, l -> refreshed += listOf(d, s, l) }, false)
        period.icyHeaders = "icy"
        period.prepared = true
        // For a period that is already prepared and has icy headers, an unset duration swaps in an
        // UnseekableIndex and sets dataType 7. It also makes one refresh, with the unset duration
        // and two true flags.
        DispatchRunnable(0, period, index(unset)).run()
        assertTrue(period.seekMap is UnseekableIndex)
        assertEquals(7, period.dataType)
        assertEquals(listOf(listOf(unset, true, true)), refreshed)
    }

    @Test
    fun videoSizeReachesListeners() {
        val size = FrameSize()
        DispatchRunnable(4, events(), size).run()
        assertSame(size, core.videoSize)
        assertEquals(listOf(25 to VideoSizeEvent(size)), heard)
    }

    @Test
    fun inputFormatIsSentAtReadingPeriod() {
        // Input format events are timed at the reading period, while decoder disabled and enabled
        // events are timed at the playing period.
        DispatchRunnable(5, events(), MediaFormat()).run()
        assertTrue(core.videoFormat != null)
        val (time, flag, event) = sent.single()
        assertEquals(listOf(PeriodKey("reading"), 1017, IndexedAction(1)), listOf(time.period, flag, event))
    }

    @Test
    fun decoderDisabledClearsFormat() {
        core.videoFormat = MediaFormat()
        val stats = DecoderStats()
        DispatchRunnable(6, events(), stats).run()
        val (time, flag, event) = sent.single()
        assertEquals(PeriodKey("playing"), time.period)
        assertEquals(1020 to EventCapture(time, stats, 6), flag to event)
        assertEquals(null, core.videoFormat)
    }

    @Test
    fun decoderEnabledIsSentAtPlayingPeriod() {
        DispatchRunnable(19, events(), DecoderStats()).run()
        val (time, flag, event) = sent.single()
        assertEquals(listOf(PeriodKey("playing"), 1013, NumberedEvent(29)), listOf(time.period, flag, event))
    }

    /**
     * Adds the given number of source holders and sets one pending acknowledgement, then runs kind
     * 16. The update's acknowledgement count of 1 uses it up, so the new state is applied.
     */
    private fun update(next: PlaybackState, discontinuity: Boolean = true, holders: Int = 1) {
        repeat(holders) { core.sourceHolders += SourceSnapshot(Timeline()) }
        core.pendingOperationAcks = 1
        DispatchRunnable(16, core, PlaybackInfoUpdate(1, discontinuity, 3, next)).run()
    }

    /**
     * Builds a concatenated timeline with one 500,000 µs period named p.
     */
    private fun timeline() = ConcatenatedTimeline(Timeline(mapOf("p" to 500_000L)))

    @Test
    fun playbackUpdateAppliesStateWithDiscontinuity() {
        val timeline = timeline()
        val next = PlaybackState(timeline, PeriodKey("p"), 0, 2_000_000)
        update(next)
        assertSame(next, core.playbackState)
        assertSame(timeline.timelines[0], core.sourceHolders[0].timeline)
        assertEquals(3, core.pendingDiscontinuityReason)
        // The reported position is 2,500,000, for a state at 2,000,000 on a timeline whose period
        // spans 500,000. The tag 3 matches the update's discontinuity reason.
        assertEquals(listOf(0 to 1, 11 to Tagged(2_500_000L, 3)), heard)
    }

    @Test
    fun playbackUpdateBranches() {
        // With two acknowledgements pending, an update that acknowledges one leaves the old state
        // in place and only records the pending discontinuity.
        core.pendingOperationAcks = 2
        DispatchRunnable(16, core, PlaybackInfoUpdate(1, true, 3, PlaybackState(timeline(), PeriodKey("p"), 0, 1))).run()
        assertSame(state, core.playbackState)
        assertTrue(core.pendingDiscontinuity)
        core.pendingDiscontinuity = false

        // Each of the following updates differs from the applied state in one field, and each
        // checks which events follow.
        update(PlaybackState(timeline(), PeriodKey("p"), 0, 2_000_000), discontinuity = false)
        assertEquals(listOf(0 to 1), heard)
        heard.clear()
        update(PlaybackState(timeline(), PeriodKey("p"), 7, 0), holders = 0)
        assertEquals(0, heard.single().first)
        heard.clear()
        update(PlaybackState(timeline(), PeriodKey("p", 0), 0, 2_000_000), holders = 0)
        assertEquals(11 to Tagged(2_000_000L, 3), heard.last())
        heard.clear()
        // An empty timeline resets the masking window index to -1 and the masking position to 0,
        // and the reported position is the state's own 4.
        update(PlaybackState(Timeline(), PeriodKey("q"), 0, 4), holders = 0)
        assertEquals(-1 to 0L, core.maskingWindowIndex to core.maskingPositionMs)
        assertEquals(11 to Tagged(4L, 3), heard.last())
        assertThrows(IllegalStateException::class.java) { update(PlaybackState(timeline(), PeriodKey("p"), 0, 0), holders = 1) }
    }

    @Test
    fun messageIsDeliveredAndMarked() {
        val got = ArrayList<Any?>()
        val message = PlayerMessage({ type, payload -> got.addAll(listOf(type, payload)) }, 2, "x")
        DispatchRunnable(17, null, message).run()
        assertEquals(listOf(2, "x"), got)
        assertTrue(message.delivered && message.processed)
        val failing = PlayerMessage({ _, _ -> throw PlaybackError("bad") }, 1, null)
        // A PlaybackError thrown by the handler comes out wrapped in a RuntimeException, and the
        // message is still marked delivered.
        val e = assertThrows(RuntimeException::class.java) { DispatchRunnable(17, null, failing).run() }
        assertTrue(e.cause is PlaybackError && failing.delivered)
    }
}

/*
 * Checks DispatchRunnable kinds that pass a value on to a target: relays, an intent receiver,
 * result sinks, callbacks and a list consumer. It also covers hosted services, entry binding and
 * tracking, audio and playlist events, and a runnable that needs a thread priority and a
 * StrictMode policy. Each test runs the runnable synchronously and inspects what the target
 * collected, mostly through the shared got list.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Process
import android.os.StrictMode
import audio.AudioTrackConfig
import audio.SoundRenderer
import callbacks.IntCallback
import channels.IntentReceiver
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import entries.BindingState
import entries.EntryBinding
import entries.TrackedEntry
import hls.ChunkCallback
import hls.LoadedChunk
import hls.PlaylistSource
import id.flutter.flutter_background_service.BackgroundService
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import listing.ListForwarder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playlist.PlaylistBundle
import plugin.EntryTracker
import plugin.ResultSink
import relay.Relay
import shared.Carrier
import threads.PriorityThreadSpec
import util.IntValue
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
class ForwarderJobsTest {
    /**
     * JUnit creates a fresh instance for each test method, so this list starts empty in every
     * test.
     */
    private val got = ArrayList<Any?>()

    @Test
    fun forwardersHandValuesOn() {
        DispatchRunnable(1, Relay { got += it }, "pushed").run()
        IntentReceiver.relay = Relay { got += it }
        // With a null target, kind 8 sends the intent's data URI to the static
        // IntentReceiver.relay set just above, and also keeps it as latest.
        DispatchRunnable(8, null, Intent(Intent.ACTION_VIEW, Uri.parse("app://open"))).run()
        DispatchRunnable(11, ResultSink { got += it }, 5L).run()
        // Kind 11 with a null sink adds nothing, as the final expected list shows.
        DispatchRunnable(11, null, 6L).run()
        DispatchRunnable(12, IntValue { 7 }, IntCallback { got += it }).run()
        DispatchRunnable(21, ListForwarder(Consumer { got.add(it) }), arrayListOf(8)).run()
        assertEquals(listOf("pushed", "app://open", 5L, 7, listOf(8)), got)
        assertEquals("app://open", IntentReceiver.latest)
    }

    @Test
    fun hostedServicesGetTheirWork() {
        val intent = Intent("message")
        val latch = CountDownLatch(1)
        // Kind 3 must count the latch down and queue the intent for the Dart side of the messaging
        // service's background executor.
        DispatchRunnable(3, intent, latch).run()
        assertTrue(latch.count == 0L && FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.dartSide.contains(intent))
        val service = Robolectric.buildService(BackgroundService::class.java).create().get()
        DispatchRunnable(13, service, JSONObject("{\"a\":1}")).run()
        assertEquals(1, service.dartSide.single().getInt("a"))
        val scheduler = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
        // A JobParameters built from an empty parcel is enough for the scheduler to finish the job
        // without asking for a reschedule.
        DispatchRunnable(18, scheduler, JobParameters.CREATOR.createFromParcel(Parcel.obtain())).run()
        assertTrue(shadowOf(scheduler).isJobFinished && !shadowOf(scheduler).isRescheduleNeeded)
    }

    @Test
    fun bindingIsStoredBetweenAttachAndBound() {
        lateinit var entry: TrackedEntry
        // lateinit lets the callback refer to the entry it belongs to; the callback records the
        // binding as it is at the moment of the call.
        entry = TrackedEntry { got += entry.binding }
        val binding = EntryBinding({ got += entry.binding }, null, null)
        DispatchRunnable(14, entry, binding).run()
        // Getting null and then the binding shows that one callback ran before the binding was
        // stored on the entry and the other ran after.
        assertEquals(listOf(null, binding), got)
    }

    @Test
    fun activationDispatchesNewEntryFirstAndDropsKey() {
        // Every BindingState is tried in turn. The new entry must be dispatched before the already
        // active one and must move from waiting to active. Its key must stay in byKey only when
        // the state is retained.
        for (state in BindingState.values()) {
            val tracker = EntryTracker { got += it }
            val old = TrackedEntry {}
            val entry = TrackedEntry {}
            entry.binding = EntryBinding({}, EntryBinding.Handle(state), "key")
            tracker.active += old
            tracker.waiting += entry
            tracker.byKey["key"] = entry
            DispatchRunnable(15, tracker, entry).run()
            assertEquals(listOf(entry, old), got)
            assertEquals(setOf(entry, old) to state.isRetained(), tracker.active to tracker.byKey.containsKey("key"))
            assertTrue(tracker.waiting.isEmpty())
            // got is shared across the passes of the loop, so it is emptied before the next state.
            got.clear()
        }
    }

    @Test
    fun audioTrackEventIsPostedOnHandler() {
        val config = AudioTrackConfig()
        // The runnable is run once with a main-looper handler and once with none, and idle()
        // drains anything posted. The single config left in got shows that the event is delivered
        // once across both runs.
        for (handler in listOf(Handler(Looper.getMainLooper()), null)) {
            val renderer = SoundRenderer(SoundRenderer.EventDispatcher(handler) { got += it })
            DispatchRunnable(20, Carrier(20, renderer), config).run()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(config), got)
    }

    @Test
    fun playlistsLoadFromUri() {
        val uri = Uri.fromFile(File.createTempFile("media", ".m3u8").apply { writeText("#EXTM3U") })
        val bundle = PlaylistBundle(uri).apply { loadPending = true }
        val source = PlaylistSource().apply { tracker.bundles[uri] = bundle }
        // Kind 22 loads the playlist text into the bundle tracked under the chunk's uri, and
        // loadPending stays true on this path.
        DispatchRunnable(22, ChunkCallback(Carrier(22, source)), LoadedChunk(uri)).run()
        assertEquals("#EXTM3U" to true, bundle.playlist to bundle.loadPending)
        val deferred = PlaylistBundle(uri).apply { loadPending = true }
        // Kind 23 loads straight into the given bundle and clears its loadPending flag.
        DispatchRunnable(23, deferred, uri).run()
        assertEquals("#EXTM3U" to false, deferred.playlist to deferred.loadPending)
    }

    @Test
    fun runnableRunsWithPriorityAndPolicy() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyLog().build()
        // The runnable reads its own thread's priority and policy from inside, so both must be
        // applied before it runs.
        DispatchRunnable(28, PriorityThreadSpec(10, policy), Runnable {
            got += Process.getThreadPriority(Process.myTid())
            got += StrictMode.getThreadPolicy().toString()
        }).run()
        assertEquals(listOf(10, policy.toString()), got)
    }
}

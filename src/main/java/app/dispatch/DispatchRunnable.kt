/*
 * Runs one of many small deferred tasks chosen by the integer kind, casting target and payload to
 * the types that branch expects. The branches cover several areas: playback bookkeeping (period
 * preparation, video size and format, playback-state updates, audio events, playlist refresh),
 * RTSP response and request handling, image compression replies, message-channel calls, completion
 * of tasks and futures, and thread setup before running another Runnable. Each branch casts
 * without checking, so whoever creates an instance must pair kind with a target and payload of the
 * matching types, or run() throws ClassCastException. The class keeps no state beyond its three
 * values; branches read and write fields of the objects passed in, and several take those objects'
 * monitors.
 */
package app.dispatch

import analytics.IndexedAction
import analytics.NumberedEvent
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.StrictMode
import audio.AudioEventTask
import audio.AudioTrackConfig
import audio.SoundRenderer
import callbacks.IntCallback
import channels.IntentReceiver
import channels.MessageChannel
import channels.ValueSource
import collect.FixedList
import collect.FixedListBuilder
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import components.LazyCollection
import components.OptionalSource
import compress.CompressJob
import entries.EntryBinding
import entries.TrackedEntry
import exchange.RtspExchange
import exif.ExifData
import extract.SeekIndex
import extract.UnseekableIndex
import firebase.AppHandle
import futures.ResolvableFutureBase
import hls.ChunkCallback
import hls.LoadedChunk
import hls.PlaylistSource
import id.flutter.flutter_background_service.BackgroundService
import inject.Source
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.util.ArrayList
import java.util.Arrays
import java.util.HashSet
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import listing.ListForwarder
import logging.Logger
import media.FrameSize
import media.MediaFormat
import media.ParseFailure
import org.json.JSONObject
import pigeon.PigeonCodec
import pigeon.TilePoint
import pigeon.TileWorker
import player.ConcatenatedTimeline
import player.DecoderStats
import player.EventCapture
import player.PlaybackError
import player.PlaybackInfoUpdate
import player.PlayerCore
import player.PlayerMessage
import player.VideoSizeEvent
import playlist.PlaylistBundle
import plugin.EntryTracker
import plugin.ResultSink
import registry.FormatRegistry
import rendering.RendererEvents
import replies.ReplyHandler
import relay.Relay
import rtsp.RtpTiming
import rtsp.RtspHeaderSet
import rtsp.RtspRange
import rtsp.RtspSession
import rtsp.RtspText
import rtsp.RtspWriter
import rtsp.SdpParser
import rtsp.UdpTransportUnsupported
import settings.CompressSettings
import shared.Carrier
import support.TextJoiner
import tasks.TaskSource
import threads.PriorityThreadSpec
import threads.TaskFuture
import util.Checks
import util.IntValue
import util.Platform
import wrap.Tagged

/**
 * The three values are read-only after construction, so running the same instance again repeats
 * the same work on the same objects.
 */
class DispatchRunnable(
    val kind: Int,
    val target: Any?,
    val payload: Any?,
) : Runnable {

    /**
     * Secondary constructor that takes kind last and forwards target and payload to the primary
     * constructor.
     */
    constructor(target: Any?, payload: Any?, extra: Any?, kind: Int) : this(kind, target, payload)

    /**
     * Values 0 through 28 have their own branches, and any other value, including a negative one,
     * falls to the else branch, which runs a Callable into a future.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0 applies a newly known seek index to a progressive period, then either
                // refreshes the listener or tries to finish preparation.
                val period = target as ProgressivePeriod
                val icy = period.icyHeaders
                val seekIndex = payload as SeekIndex
                // When icy headers are present, the extracted index is replaced by an
                // UnseekableIndex built with the sentinel -9223372036854775807L, which is
                // Long.MIN_VALUE + 1; otherwise the extracted index is used as is.
                period.seekMap = if (icy == null) seekIndex else UnseekableIndex(-9223372036854775807L)
                // The duration always comes from the extracted index, even when seekMap was
                // replaced above.
                period.durationUs = seekIndex.durationUs()
                // Live needs both conditions: the length isn't known and the index reports the
                // sentinel duration. For example, lengthKnown = false with durationUs() =
                // -9223372036854775807L gives live = true and dataType 7, while any other duration
                // gives false and 1.
                val live = !period.lengthKnown && seekIndex.durationUs() == -9223372036854775807L
                period.live = live
                period.dataType = if (live) {
                    7
                } else {
                    1
                }
                // A period that is already prepared only reports the new values; the seekable flag
                // passed here is read from seekIndex.
                if (period.prepared) {
                    period.listener.sourceInfoRefreshed(period.durationUs, seekIndex.isSeekable(), period.live)
                } else {
                    // Before preparation completes, the period itself decides whether it now has
                    // enough to finish.
                    period.finishPrepareIfReady()
                }
            }
            1 -> {
                (target as Relay).sink.push(payload as String)
            }
            2 -> {
                // Kind 2 deletes the app handle found by name and reports the outcome through the
                // task source.
                val appName = target as String
                val completion = payload as TaskSource
                try {
                    val app = AppHandle.forName(appName)
                    // An IllegalStateException from delete() is swallowed, so the task still
                    // completes with null; any other exception, including one from forName, fails
                    // the task instead.
                    try {
                        app.delete()
                    } catch (ignored: IllegalStateException) {
                    }
                    completion.complete(null)
                } catch (t: Exception) {
                    completion.fail(t)
                }
            }
            3 -> {
                // Kind 3 passes the intent and the latch straight to the background executor; this
                // branch doesn't touch the latch itself.
                FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(
                    target as Intent,
                    payload as CountDownLatch,
                )
            }
            4 -> {
                // Kind 4 stores the new frame size on the player first, then sends it to listeners
                // as event 25.
                val events = target as RendererEvents
                val core = events.listener.player
                val size = payload as FrameSize
                core.videoSize = size
                core.listeners.send(25, VideoSizeEvent(size))
            }
            5 -> {
                val events = target as RendererEvents
                val core = events.listener.player
                // Kind 5 stores the video format, then sends analytics event 1017 at the hub's
                // reading event time.
                core.videoFormat = payload as MediaFormat
                val hub = core.analytics
                hub.sendEvent(hub.readingEventTime(), 1017, IndexedAction(1))
            }
            6 -> {
                val events = target as RendererEvents
                // Kind 6 reports decoder stats as analytics event 1020 for the playing period,
                // then clears the stored video format.
                val stats = payload as DecoderStats
                // The empty synchronized block takes and releases the stats monitor, so under the
                // Java memory model, writes made to stats under that lock on another thread are
                // visible here before the stats are sent.
                synchronized(stats) {}
                val callbacks = events.listener
                val core = callbacks.player
                val hub = core.analytics
                // If the playing period is null or not a PeriodKey, this cast throws.
                val eventTime = hub.eventTimeFor(hub.periodTracker.playingPeriod as PeriodKey)
                hub.sendEvent(eventTime, 1020, EventCapture(eventTime, stats, 6))
                // The format is cleared only after the event has been sent.
                core.videoFormat = null
            }
            7 -> {
                // Kind 7 sends a tile request over a message channel whose name is a fixed prefix
                // plus the callbacks' channel suffix.
                val worker = target as TileWorker
                val controller = worker.controller
                val callbacks = controller.callbacks
                // Zoom is widened to Long before it is sent.
                val zoom: Long = worker.zoom.toLong()
                val channelName = "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile" +
                    callbacks.channelSuffix
                val codec = PigeonCodec.INSTANCE
                val channel = MessageChannel(callbacks.messenger, channelName, codec, null)
                val point = payload as TilePoint
                // The arguments go in the order overlay id, tile point, zoom, and the list is
                // copied into an ArrayList before sending.
                val arguments = listOf<Any?>(controller.overlayId, point, zoom)
                // The reply is handled by a ReplyHandler built with the worker and the same
                // channel name.
                channel.send(ArrayList(arguments), ReplyHandler(4, worker, channelName))
            }
            8 -> {
                // Kind 8 uses only the payload intent; target is ignored.
                IntentReceiver.handle(payload as Intent)
            }
            9 -> {
                // Kind 9 completes the task with the value from compute(), and any exception from
                // compute() fails the task instead.
                val completion = payload as TaskSource
                try {
                    completion.complete(
                        (target as ValueSource).compute(),
                    )
                } catch (t: Exception) {
                    completion.fail(t)
                }
            }
            10 -> {
                // Kind 10 compresses an image described by the call arguments and replies with the
                // compressed bytes, or with null on failure.
                val job = target as CompressJob
                val ctx = payload as Context
                // Arguments are positional: data, minWidth, minHeight, quality, rotate,
                // autoRotate, format, keepExif, sampleSize. A shorter list, or a different type at
                // any index, throws here before any reply is sent.
                val args = job.call.arguments as List<*>
                val data = args[0] as ByteArray
                val minWidth = args[1] as Int
                val minHeight = args[2] as Int
                val quality = args[3] as Int
                val rotate = args[4] as Int
                val autoRotate = args[5] as Boolean
                val format = args[6] as Int
                val keepExif = args[7] as Boolean
                val sampleSize = args[8] as Int
                // Stays 0 unless autoRotate is set and reading EXIF succeeds; a read error leaves
                // it at 0 rather than failing the job.
                var exifRotation = 0
                if (autoRotate) {
                    try {
                        exifRotation = ExifData(ByteArrayInputStream(data)).rotationDegrees()
                    } catch (ignored: Exception) {
                    }
                }
                // A quarter turn swaps the target width and height.
                val targetWidth: Int
                val targetHeight: Int
                // For example, minWidth 1920, minHeight 1080 and exifRotation 90 give targetWidth
                // 1080 and targetHeight 1920, while a rotation of 0 or 180 keeps 1920 by 1080.
                if (exifRotation != 90 && exifRotation != 270) {
                    targetWidth = minWidth
                    targetHeight = minHeight
                } else {
                    targetWidth = minHeight
                    targetHeight = minWidth
                }
                // The format code picks a handler from the registry; an unknown code logs a
                // message and replies null without compressing.
                val handler = FormatRegistry.handlers.get(format)
                if (handler == null) {
                    Logger.info("No support format.")
                    job.reply(
                        null,
                    )
                } else {
                    // Rotations are added without normalizing, so rotate 90 plus exifRotation 270
                    // passes 360 to the handler.
                    val totalRotation = rotate + exifRotation
                    val output = ByteArrayOutputStream()
                    try {
                        handler.compress(
                            ctx,
                            data,
                            output,
                            targetWidth,
                            targetHeight,
                            quality,
                            totalRotation,
                            keepExif,
                            sampleSize,
                        )
                        // The output buffer is copied out only after compress() returns normally.
                        job.reply(output.toByteArray())
                    } catch (e: Exception) {
                        // A stack trace is printed only when logging is enabled in the settings,
                        // and the reply is null either way.
                        if (
                            CompressSettings.showLog
                        ) {
                            e.printStackTrace()
                        }
                        job.reply(
                            null,
                        )
                    } finally {
                        // The stream is closed in finally, after the reply, on both the success
                        // and the failure path.
                        output.close()
                    }
                }
            }
            // Kind 11 accepts a null target, in which case the safe call skips delivery and the
            // payload is never cast.
            11 -> {
                (target as ResultSink?)?.deliver(payload as Serializable)
            }
            12 -> {
                // Kind 12 reads the int first and then hands it to the callback.
                val value = (target as IntValue).read()
                (payload as IntCallback).accept(value)
            }
            13 -> {
                // Kind 13 passes the service and the JSON object to BackgroundService.a.
                BackgroundService.a(
                    target as BackgroundService,
                    payload as JSONObject,
                )
            }
            14 -> {
                // Kind 14 runs the binding's attach action before storing the binding on the
                // entry, and the entry's bound action after, so the bound action runs with the new
                // binding already set.
                val entry = target as TrackedEntry
                val binding = payload as EntryBinding
                binding.onAttach.run()
                entry.binding = binding
                entry.onBound.run()
            }
            15 -> {
                // Kind 15 moves an entry to the active set; see activateEntry.
                this.activateEntry()
            }
            16 -> {
                // Kind 16 folds a playback-info update into the player.
                val core = target as PlayerCore
                val update = payload as PlaybackInfoUpdate
                // pendingOperationAcks counts outstanding acknowledgements and is reduced by
                // update.operationAcks. The new state below is applied only when it reaches zero.
                core.pendingOperationAcks -= update.operationAcks
                val remaining = core.pendingOperationAcks
                if (update.positionDiscontinuity) {
                    // This overwrites pendingDiscontinuityReason rather than adding to it.
                    core.pendingDiscontinuityReason = update.discontinuityReason
                    core.pendingDiscontinuity = true
                }
                // The new state is applied only once every pending acknowledgement has arrived.
                if (remaining == 0) {
                    val newState = update.playbackState
                    val timeline = newState.timeline
                    // Going from a non-empty timeline to an empty one clears the masking position,
                    // setting the window index to -1 and the position to 0.
                    if (!core.playbackState.timeline.isEmpty() && timeline.isEmpty()) {
                        core.maskingWindowIndex = -1
                        core.maskingPositionMs = 0L
                    }
                    if (!timeline.isEmpty()) {
                        // A non-empty timeline must be a ConcatenatedTimeline with as many child
                        // timelines as there are source holders; each holder gets the child at its
                        // own index, and a count mismatch fails checkState.
                        val windows = Arrays.asList(*(timeline as ConcatenatedTimeline).timelines)
                        Checks.checkState(windows.size == core.sourceHolders.size)
                        for (i in windows.indices) {
                            core.sourceHolders[i].timeline = windows[i]
                        }
                    }
                    var discontinuity = true
                    var positionUs = -9223372036854775807L
                    if (core.pendingDiscontinuity) {
                        // A pending discontinuity is dropped when the period key is unchanged and
                        // the requested position equals the current position.
                        if (newState.periodKey.equals(core.playbackState.periodKey) &&
                            newState.requestedPositionUs == core.playbackState.positionUs
                        ) {
                            discontinuity = false
                        }
                        if (discontinuity) {
                            // For a non-ad period in a non-empty timeline, getPeriodByUid fills
                            // the reused core.period and its positionInWindowUs is added. For
                            // example, requested 5_000_000 plus an offset of 1_000_000 gives
                            // 6_000_000; ad periods and empty timelines keep the requested value.
                            positionUs = if (!timeline.isEmpty() && !newState.periodKey.isAd()) {
                                val periodKey = newState.periodKey
                                val requested = newState.requestedPositionUs
                                val period = core.period
                                timeline.getPeriodByUid(
                                    periodKey.periodUid,
                                    period,
                                )
                                requested + period.positionInWindowUs
                            } else {
                                newState.requestedPositionUs
                            }
                        }
                    } else {
                        // With no pending discontinuity, positionUs stays at the sentinel and no
                        // discontinuity is reported.
                        positionUs = -9223372036854775807L
                        discontinuity = false
                    }
                    // Resetting this here makes a later update without a position discontinuity
                    // report none.
                    core.pendingDiscontinuity = false
                    // The stored discontinuity reason is passed even when discontinuity is false,
                    // together with the computed position, which may still be the sentinel.
                    core.updatePlaybackInfo(
                        newState,
                        1,
                        discontinuity,
                        core.pendingDiscontinuityReason,
                        positionUs,
                        -1,
                    )
                }
            }
            17 -> {
                // Kind 17 delivers a player message; see deliverMessage.
                this.deliverMessage()
            }
            // Kind 18 tells the job service the job is finished; false means no reschedule is
            // requested.
            18 -> {
                (target as JobInfoSchedulerService).jobFinished(
                    payload as JobParameters,
                    false,
                )
            }
            19 -> {
                // Kind 19 sends an analytics event for decoder stats; see dispatchPlayerEvent.
                this.dispatchPlayerEvent()
            }
            20 -> {
                // Kind 20 posts an AudioEventTask carrying the config to the renderer's event
                // handler; when there is no handler, the event is dropped.
                val config = payload as AudioTrackConfig
                val events = ((target as Carrier).owner as SoundRenderer).eventDispatcher
                val handler = events.handler
                handler?.post(AudioEventTask(events, config, 2))
            }
            // Kind 21 hands the whole list to the forwarder's delegate in one call.
            21 -> {
                (target as ListForwarder).delegate.accept(payload as ArrayList<*>)
            }
            // Kind 22 looks up the playlist bundle stored under the chunk's playlist key and
            // refreshes it with true; if the key is absent, the lookup gives null and the cast
            // throws.
            22 -> {
                val source = (target as ChunkCallback).source
                val chunk = payload as LoadedChunk
                ((source.owner as PlaylistSource).tracker.bundles[chunk.playlistKey] as PlaylistBundle).refresh(
                    true,
                )
            }
            23 -> {
                // Kind 23 clears loadPending before calling load, so the flag is already false
                // while load() runs.
                with (target as PlaylistBundle) {
                    loadPending = false
                    load(payload as Uri)
                }
            }
            24 -> {
                // Kind 24 installs a provider once; see completeProvision.
                this.completeProvision()
            }
            25 -> {
                // Kind 25 queues or resolves a provider; see addPendingResult.
                this.addPendingResult()
            }
            26 -> {
                // Kind 26 handles one received RTSP message; see handleRtspResponse.
                this.handleRtspResponse()
            }
            27 -> {
                // Kind 27 writes raw bytes to the RTSP output. A write failure reaches the
                // exchange listener only while the owner isn't closed and only if a listener is
                // set.
                val writer = target as RtspWriter
                val bytes = payload as ByteArray
                try {
                    writer.output.write(bytes)
                } catch (e: Exception) {
                    if (!writer.owner.closed) {
                        val listener = writer.owner.exchange
                        listener?.onSendingFailed(e)
                    }
                }
            }
            28 -> {
                // Kind 28 sets the priority and the optional StrictMode policy on the thread
                // running this runnable, then runs the payload on that same thread.
                with (target as PriorityThreadSpec) {
                    android.os.Process.setThreadPriority(priority)
                    policy?.let { StrictMode.setThreadPolicy(it) }
                    (payload as Runnable).run()
                }
            }
            else -> {
                // The default branch runs the Callable and completes the owner's future with the
                // result.
                val task = target as Callable<*>
                val carrier = payload as Carrier
                try {
                    val result = task.call()
                    val future = carrier.owner as TaskFuture
                    // A null result is replaced by NULL_VALUE, so the value slot only ever
                    // receives a non-null value.
                    val value = result ?: ResolvableFutureBase.NULL_VALUE
                    // The compare-and-set succeeds only if the future still holds null, and
                    // complete(future) is called only when this call set the value.
                    if (ResolvableFutureBase.ATOMIC.casValue(future, null, value)) {
                        ResolvableFutureBase.complete(future)
                    }
                } catch (exc: Exception) {
                    // An exception from call() goes to the carrier's fail method rather than into
                    // the future here.
                    carrier.fail(exc)
                }
            }
        }
    }

    /**
     * Moves an entry from waiting to active under the tracker's lock and may remove its key
     * mapping. It then dispatches the entry, followed by every entry that was active before it.
     */
    private fun activateEntry() {
        val tracker = target as EntryTracker
        val entry = payload as TrackedEntry
        synchronized(tracker) {
            // The snapshot is taken before the add, so the loop below re-dispatches the earlier
            // active entries and not the new one, unless it was already active.
            val snapshot = HashSet<TrackedEntry>(tracker.active)
            tracker.waiting.remove(entry)
            tracker.active.add(entry)
            val binding = entry.binding
            val handle = binding?.handle
            // A key is needed to remove anything, so removal happens only when a binding exists
            // but its handle is missing or not retained; a null binding yields no key.
            if (binding == null || handle == null || !handle.value.isRetained()) {
                if (entry.binding?.key() != null) {
                    tracker.byKey.remove(entry.binding?.key())
                }
            }
            // The new entry is dispatched first, then each earlier entry in the snapshot's
            // iteration order, which HashSet leaves unspecified.
            tracker.dispatch(entry)
            for (other in snapshot) {
                tracker.dispatch(other)
            }
        }
    }

    /**
     * Installs a provider once. The delegate must still be EMPTY, the pending handler is taken and
     * cleared while the delegate is set under the source's lock, and the handler is then called
     * with the provider.
     */
    private fun completeProvision() {
        val source = target as OptionalSource
        val provider = payload as Source
        // A second call finds the delegate no longer EMPTY and throws before touching the handler.
        if (source.delegate !== OptionalSource.EMPTY) {
            throw IllegalStateException("provide() can be called only once.")
        }
        val handler: IndexedAction?
        synchronized(source) {
            handler = source.handler
            source.handler = null
            source.delegate = provider
        }
        // The handler runs after the synchronized block has ended, so its work doesn't run while
        // the source's monitor is held.
        handler!!.handle(provider)
    }

    /**
     * Until the actual collection exists, providers are queued in pending; after that, each
     * provider is resolved with get() right away and its value is added, all under the set's lock.
     */
    private fun addPendingResult() {
        val set = target as LazyCollection
        val provider = payload as Source
        synchronized(set) {
            if (set.actual == null) {
                set.pending.add(provider)
            } else {
                set.actual!!.add(provider.get())
            }
        }
    }

    /**
     * Parses one received RTSP message given as lines. A status line marks a response to one of
     * the client's pending requests, and any other start line is treated as an incoming request
     * and answered with 405.
     */
    private fun handleRtspResponse() {
        val listener = target as RtspExchange
        val lines = payload as FixedList<String>
        val client = listener.client as RtspSession
        // The status line is matched once to choose the branch and again to read the status code
        // group.
        if (RtspText.STATUS_LINE.matcher(lines.get(0)).matches()) {
            val matcher = RtspText.STATUS_LINE.matcher(lines.get(0))
            Checks.checkArgument(matcher.matches())
            val status = matcher.group(1)!!.toInt()
            // The first empty line must come after the start line. The lines between them are
            // headers, and the lines after it are joined with CRLF into the body.
            val blankLine = lines.indexOf("")
            Checks.checkArgument(blankLine > 0)
            val headerLines = lines.subList(1, blankLine)
            val builder = Carrier(23)
            builder.addAll(headerLines)
            val headerSet = RtspHeaderSet(builder)
            val body = TextJoiner(RtspText.CRLF).join(lines.subList(blankLine + 1, lines.size))
            val rtspResponse = RtspEnvelope(status, headerSet, body)
            val headers = rtspResponse.headers
            // CSeq ties the response to its request. For example, CSeq: 4 finds the pending
            // request stored under 4 and removes it, and a response with no matching entry is
            // ignored.
            val cseq = headers.value("CSeq")
            Checks.checkNotNull(cseq)
            val cseqNumber = cseq!!.toInt()
            val request = RtspSession.pendingRequests(client).get(cseqNumber)
            if (request != null) {
                RtspSession.pendingRequests(client).remove(cseqNumber)
                val code = rtspResponse.status
                val method = request.method
                try {
                    // For status 200 the request's method code picks the listener callback, and
                    // method codes 1, 3, 7, 8, 9, 11 and 12 return with no callback.
                    when (code) {
                        200 -> {
                            when (method) {
                                1, 3, 7, 8, 9, 11, 12 -> {
                                    return
                                }
                                2 -> {
                                    // The body is parsed as SDP and passed with the headers to
                                    // onDescribe.
                                    listener.onDescribe(
                                        RtspExchange(20, headers, SdpParser.parse(rtspResponse.messageBody)),
                                    )
                                }
                                4 -> {
                                    listener.onOptions(
                                        Carrier(RtspText.parsePublicHeader(headers.value("Public"))),
                                    )
                                }
                                5 -> {
                                    listener.onPause()
                                }
                                6 -> {
                                    // A missing Range header falls back to RtspRange.DEFAULT, and
                                    // a missing or unparsable RTP-Info header gives an empty
                                    // timing list rather than an error.
                                    val rangeHeader = headers.value("Range")
                                    val range = if (rangeHeader == null) RtspRange.DEFAULT else RtspRange.parse(rangeHeader)
                                    val timings = try {
                                        val rtpInfo = headers.value("RTP-Info")
                                        if (rtpInfo == null) {
                                            FixedList.empty()
                                        } else {
                                            RtpTiming.parseList(RtspSession.uriOf(client), rtpInfo)
                                        }
                                    } catch (e: ParseFailure) {
                                        FixedList.empty()
                                    }
                                    listener.onPlay(RtspExchange(range, timings))
                                }
                                10 -> {
                                    val sessionHeader = headers.value("Session")
                                    val transportHeader = headers.value("Transport")
                                    // For method code 10 both headers are required; a missing one
                                    // raises ParseFailure, which the catch below turns into a
                                    // dispatched error.
                                    if (sessionHeader == null || transportHeader == null) {
                                        throw ParseFailure.malformed(
                                            "Missing mandatory session or transport header",
                                            null,
                                        )
                                    }
                                    listener.onSetup(
                                        Tagged(RtspText.parseSessionHeader(sessionHeader), 5),
                                    )
                                }
                                else -> throw IllegalStateException()
                            }
                        }
                        301, 302 -> {
                            // An rtspState of -1 is kept, and any other value is reset to 0.
                            if (client.rtspState != -1) {
                                client.rtspState = 0
                            }
                            // A redirect splits Location into the URI without user info and the
                            // user info, then sends OPTIONS to the new URI with the current
                            // session id.
                            val location = headers.value("Location")
                            if (location == null) {
                                // Without a Location header, the failure goes to the session
                                // listener and nothing is resent.
                                client.sessionListener.onRequestFailed("Redirection without new location.", null)
                                return
                            }
                            val uri = Uri.parse(location)
                            client.uri = RtspText.withoutUserInfo(uri)
                            client.userInfo = RtspText.userInfoOf(uri)
                            RtspSession.senderOf(client).sendOptions(RtspSession.uriOf(client), client.sessionId)
                        }
                        401 -> {
                            // Authentication is tried at most once: with no credentials, or once
                            // an earlier 401 has set authRequested, the response becomes an error
                            // named by method and code.
                            if (client.userInfo == null || client.authRequested) {
                                RtspSession.dispatchError(
                                    client,
                                    PlaybackFailure("${RtspText.methodName(method)} $code"),
                                )
                                return
                            }
                            val headerName = RtspHeaderSet.canonicalName("WWW-Authenticate")
                            val values = headers.entries.get(headerName)
                            if (values.isEmpty()) {
                                throw ParseFailure.malformed(
                                    "Missing WWW-Authenticate header in a 401 response.",
                                    null,
                                )
                            }
                            // Each WWW-Authenticate value is parsed in turn, stopping at the first
                            // whose scheme is 2; if none has it, authInfo keeps the last value
                            // parsed.
                            for (i in 0 until values.size) {
                                client.authInfo = RtspText.parseAuthHeader(values.get(i))
                                if (client.authInfo.scheme == 2) {
                                    break
                                }
                            }
                            // The last request is resent using the new auth info, and
                            // authRequested then blocks any further retry.
                            RtspSession.senderOf(client).retryLast()
                            client.authRequested = true
                        }
                        461 -> {
                            val message = "${RtspText.methodName(method)} $code"
                            val transport = request.headers.value("Transport")
                            Checks.checkNotNull(transport)
                            // For method code 10, a Transport header without "TCP" gives
                            // UdpTransportUnsupported; every other 461 gives a plain
                            // PlaybackFailure.
                            RtspSession.dispatchError(
                                client,
                                if (method == 10 && !transport!!.contains("TCP")) {
                                    UdpTransportUnsupported(message)
                                } else {
                                    PlaybackFailure(message)
                                },
                            )
                        }
                        else -> {
                            RtspSession.dispatchError(
                                client,
                                PlaybackFailure("${RtspText.methodName(method)} $code"),
                            )
                        }
                    }
                } catch (e: ParseFailure) {
                    // Parse and argument errors from any branch above become a PlaybackFailure
                    // dispatched to the client instead of propagating.
                    RtspSession.dispatchError(
                        client,
                        PlaybackFailure(e),
                    )
                } catch (e: IllegalArgumentException) {
                    RtspSession.dispatchError(
                        client,
                        PlaybackFailure(e),
                    )
                }
            }
        } else {
            // An incoming request: answer it with "405 Method Not Allowed".
            val matcher = RtspText.REQUEST_LINE.matcher(lines.get(0))
            // The request line must match, and its headers are split the same way as a response's;
            // only the request's CSeq is used in the reply.
            Checks.checkArgument(matcher.matches())
            RtspText.parseMethod(matcher.group(1)!!)
            Uri.parse(matcher.group(2)!!)
            val blankLine = lines.indexOf("")
            Checks.checkArgument(blankLine > 0)
            val headerLines = lines.subList(1, blankLine)
            val builder = Carrier(23)
            builder.addAll(headerLines)
            val requestHeaders = builder.build()
            TextJoiner(RtspText.CRLF).join(lines.subList(blankLine + 1, lines.size))
            val cseq = requestHeaders.value("CSeq")
            // A missing CSeq throws here; the reply echoes the request's sequence number.
            val sequence = cseq!!.toInt()
            val sender = client.sender
            val owner = sender.owner
            // The 405 reply carries headers built from the sequence number and the owner's user
            // agent and session id, and has an empty body.
            val rtspResponse = RtspEnvelope(
                405,
                Carrier(sequence, owner.userAgent, owner.sessionId).build(),
                "",
            )
            val headers = rtspResponse.headers
            Checks.checkArgument(headers.value("CSeq") != null)
            val lineBuilder = FixedListBuilder<String>()
            val code = rtspResponse.status
            // Only the listed codes have reason phrases; any other status throws
            // IllegalArgumentException.
            val statusAsString = when (code) {
                500 -> "Internal Server Error"
                301 -> "Move Permanently"
                302 -> "Move Temporarily"
                404 -> "Not Found"
                405 -> "Method Not Allowed"
                505 -> "RTSP Version Not Supported"
                461 -> "Unsupported Transport"
                200 -> "OK"
                400 -> "Bad Request"
                401 -> "Unauthorized"
                454 -> "Session Not Found"
                455 -> "Method Not Valid In This State"
                456 -> "Header Field Not Valid"
                457 -> "Invalid Range"
                else -> throw IllegalArgumentException()
            }
            // The serialized message is the status line, one "name: value" line per header value,
            // an empty line, then the body; here the first line reads RTSP/1.0 405 Method Not
            // Allowed.
            lineBuilder.add(Platform.format("%s %s %s", "RTSP/1.0", code, statusAsString))
            val multimap = headers.toMultimap()
            val iterator = multimap.keys().iterator()
            while (iterator.hasNext()) {
                val name = iterator.next()
                val values = multimap.get(name)
                for (i in 0 until values.size) {
                    lineBuilder.add(Platform.format("%s: %s", name, values.get(i)))
                }
            }
            lineBuilder.add("")
            lineBuilder.add(rtspResponse.messageBody)
            val message = lineBuilder.build()
            // The message is sent on the owner's channel before the sender's counter is advanced.
            owner.channel.send(message)
            // Moves the next outgoing sequence number past the peer's: with number 5 and a request
            // CSeq of 7 it becomes 8, while a number of 9 stays 9.
            sender.number = Math.max(sender.number, sequence + 1)
        }
    }

    /**
     * Uses the same empty-lock barrier on the stats as kind 6, then sends analytics event 1013
     * with NumberedEvent(29) for the playing period.
     */
    private fun dispatchPlayerEvent() {
        val events = target as RendererEvents
        val stats = payload as DecoderStats
        synchronized(stats) {}
        val callbacks = events.listener
        val hub = callbacks.player.analytics
        hub.sendEvent(
            hub.eventTimeFor(hub.periodTracker.playingPeriod as PeriodKey),
            1013,
            NumberedEvent(29),
        )
    }

    /**
     * Delivers a player message to its target on the calling thread. Because markDelivered(true)
     * runs in finally, the message is marked delivered even when handleMessage throws.
     */
    private fun deliverMessage() {
        val message = payload as PlayerMessage
        try {
            // The empty synchronized block takes and releases the message's monitor before its
            // fields are read.
            synchronized(message) {}
            try {
                message.target.handleMessage(message.type, message.payload)
            } finally {
                message.markDelivered(true)
            }
        } catch (e: PlaybackError) {
            // A PlaybackError is logged and rethrown wrapped in a RuntimeException; other
            // exceptions pass through without being logged here.
            Checks.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e)
            throw RuntimeException(e)
        }
    }
}

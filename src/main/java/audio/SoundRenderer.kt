/*
 * An AudioEventTask, when run, hands its stored config straight to the dispatcher's listener on
 * whichever thread runs it.
 */
package audio

import android.os.Handler

class SoundRenderer(val eventDispatcher: EventDispatcher) {
    class EventDispatcher(val handler: Handler?, val listener: Listener)

    fun interface Listener {
        fun onAudioTrackInitialized(config: AudioTrackConfig)
    }
}

class AudioTrackConfig

class AudioEventTask(
    private val events: SoundRenderer.EventDispatcher,
    private val config: AudioTrackConfig,
    private val kind: Int,
) : Runnable {
    override fun run() = events.listener.onAudioTrackInitialized(config)
}

package channels

import android.content.Intent
import relay.Relay

/** Keeps the latest intent's data and pushes it to the relay. */
object IntentReceiver {
    var relay: Relay? = null
    var latest: String? = null

    /**
     * latest is overwritten even with null; only non-null data reaches the relay, if one is set.
     */
    fun handle(intent: Intent) {
        latest = intent.dataString
        latest?.let { relay?.sink?.push(it) }
    }
}

// Stand-in for the messaging plugin's background service, which no registry serves here: its Dart side is a list of the intents it was handed.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    class BackgroundExecutor {
        val dartSide = ArrayList<Intent>()

        fun executeDartCallbackInBackgroundIsolate(intent: Intent, latch: CountDownLatch?) {
            dartSide += intent
            // Counts down at once, not after Dart replies.
            latch?.countDown()
        }
    }

    companion object {
        @JvmField
        val flutterBackgroundExecutor = BackgroundExecutor()
    }
}

package playlist

import android.net.Uri
import java.net.URL

/** One media playlist, loaded from its uri. */
class PlaylistBundle(val uri: Uri) {
    var loadPending = false
    var playlist: String? = null

    /** Loads now, unless a deferred load is pending and this is not forced. */
    fun refresh(force: Boolean) {
        if (force || !loadPending) {
            load(uri)
        }
    }

    fun load(uri: Uri) {
        // Blocking read on the calling thread, decoded as UTF-8; failures propagate as
        // IOException.
        playlist = URL(uri.toString()).readText()
    }
}

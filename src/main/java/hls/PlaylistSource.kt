package hls

import android.net.Uri
import playlist.PlaylistBundle
import shared.Carrier

class PlaylistSource {
    val tracker = Tracker()

    class Tracker {
        // One bundle per playlist uri.
        val bundles = HashMap<Uri, PlaylistBundle>()
    }
}

/** Called back for chunks of the playlist source held in source's owner. */
class ChunkCallback(val source: Carrier)

class LoadedChunk(val playlistKey: Uri)

package player

/** A playback update: its acknowledgements, whether it has a position discontinuity, the discontinuity reason and the new state. */
class PlaybackInfoUpdate(
    val operationAcks: Int,
    val positionDiscontinuity: Boolean,
    val discontinuityReason: Int,
    val playbackState: PlaybackState,
)

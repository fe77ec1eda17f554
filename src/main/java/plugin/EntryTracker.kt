package plugin

import entries.TrackedEntry

/** Entries waiting and active, the key mappings, and the listener that active entries are handed to. */
class EntryTracker(private val listener: (TrackedEntry) -> Unit) {
    val active = HashSet<TrackedEntry>()
    val waiting = HashSet<TrackedEntry>()
    /**
     * Keys and values may be null.
     */
    val byKey = HashMap<Any?, Any?>()

    fun dispatch(entry: TrackedEntry) = listener(entry)
}

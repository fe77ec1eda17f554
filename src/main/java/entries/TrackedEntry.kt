/*
 * An entry with a runnable run on binding, its optional binding with key and handle, and a
 * two-state binding flag.
 */
package entries

class TrackedEntry(val onBound: Runnable) {
    var binding: EntryBinding? = null
}

class EntryBinding(val onAttach: Runnable, val handle: Handle?, private val key: Any?) {
    fun key() = key

    class Handle(var value: BindingState)
}

enum class BindingState {
    DETACHED,
    RETAINED;

    fun isRetained() = this == RETAINED
}

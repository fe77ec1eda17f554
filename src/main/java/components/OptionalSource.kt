package components

import analytics.IndexedAction
import inject.Source

/** Serves nothing until a provider is given to it, once. */
class OptionalSource(var handler: IndexedAction?) : Source {
    /**
     * Volatile so a delegate set on another thread is seen by get; until then get returns null.
     */
    @Volatile
    var delegate = EMPTY

    override fun get() = delegate.get()

    companion object {
        val EMPTY = Source { null }
    }
}

/** Providers queued until the first get(), which resolves them; later ones are resolved as they come. */
class LazyCollection : Source {
    val pending = ArrayList<Source>()
    var actual: MutableSet<Any?>? = null

    @Synchronized
    override fun get(): MutableSet<Any?> = actual ?: pending.mapTo(HashSet()) { it.get() }.also {
        actual = it
        pending.clear()
    }
}

/*
 * A read-only list delegating to a given list; the builder copies its items when building.
 */
package collect

class FixedList<E>(items: List<E>) : List<E> by items {
    companion object {
        fun <E> empty() = FixedList<E>(emptyList())
    }
}

class FixedListBuilder<E> {
    private val items = ArrayList<E>()

    fun add(item: E) = apply { items.add(item) }

    fun build() = FixedList(items.toList())
}

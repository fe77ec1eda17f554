/*
 * A seek map's duration and seekability; UnseekableIndex reports a fixed duration and is never
 * seekable.
 */
package extract

interface SeekIndex {
    fun durationUs(): Long

    fun isSeekable(): Boolean
}

class UnseekableIndex(private val durationUs: Long) : SeekIndex {
    override fun durationUs() = durationUs

    override fun isSeekable() = false
}

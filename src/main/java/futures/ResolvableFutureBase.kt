/*
 * get waits on a one-shot latch and then rethrows a stored Failure as ExecutionException or turns
 * NULL_VALUE back into null; fail stores its Failure only while value is still null.
 */
package futures

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** A future set once, by compare-and-set of value from null; null results are stored as NULL_VALUE. */
abstract class ResolvableFutureBase {
    @Volatile
    @JvmField
    var value: Any? = null
    private val done = CountDownLatch(1)

    fun get(): Any? {
        done.await()
        val result = value
        if (result is Failure) {
            throw ExecutionException(result.cause)
        }
        return if (result === NULL_VALUE) null else result
    }

    fun fail(e: Throwable) {
        // When the compare-and-set loses, the first result stays in place and the latch is not
        // counted down again here.
        if (ATOMIC.casValue(this, null, Failure(e))) {
            complete(this)
        }
    }

    private class Failure(val cause: Throwable)

    object ATOMIC {
        /**
         * The field updater needs value to be a volatile JVM field, which the two annotations on
         * it provide.
         */
        private val updater = AtomicReferenceFieldUpdater.newUpdater(ResolvableFutureBase::class.java, Any::class.java, "value")

        fun casValue(future: ResolvableFutureBase, expect: Any?, update: Any?) = updater.compareAndSet(future, expect, update)
    }

    companion object {
        val NULL_VALUE = Any()

        fun complete(future: ResolvableFutureBase) = future.done.countDown()
    }
}

/*
 * Tests DispatchRunnable kinds that complete tasks, futures and providers. They cover deleting a
 * named app, computing a value into a TaskSource, providing a value once, queuing values into a
 * lazy set, and completing a TaskFuture from a Callable.
 */
package app.dispatch

import analytics.IndexedAction
import channels.ValueSource
import components.LazyCollection
import components.OptionalSource
import firebase.AppHandle
import inject.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import shared.Carrier
import tasks.TaskSource
import threads.TaskFuture
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

class TaskJobsTest {
    @Test
    fun deletesNamedApp() {
        // The handle is created only for its side effect; the first delete of the named app
        // succeeds, and the second fails with an IllegalStateException.
        AppHandle("app")
        val task = TaskSource()
        DispatchRunnable(2, "app", task).run()
        assertTrue(task.result!!.isSuccess)
        DispatchRunnable(2, "app", task).run()
        assertTrue(task.result!!.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun computesValueIntoTask() {
        val task = TaskSource()
        DispatchRunnable(9, ValueSource { 42 }, task).run()
        assertEquals(42, task.result!!.getOrNull())
        val error = IllegalArgumentException()
        // The exception thrown by the source is stored in the task as that very instance, not
        // wrapped.
        DispatchRunnable(9, ValueSource { throw error }, task).run()
        assertSame(error, task.result!!.exceptionOrNull())
    }

    @Test
    fun providerIsGivenOnce() {
        val given = ArrayList<Any?>()
        val source = OptionalSource(IndexedAction(1).apply { onProvided = { given += it.get() } })
        assertNull(source.get())
        // Providing hands the value to the action's onProvided and leaves the handler null; a
        // second provide throws.
        DispatchRunnable(24, source, Source { "value" }).run()
        assertEquals(Triple("value", null, listOf("value")), Triple(source.get(), source.handler, given))
        val e = assertThrows(IllegalStateException::class.java) { DispatchRunnable(24, source, Source { "again" }).run() }
        assertEquals("provide() can be called only once.", e.message)
    }

    @Test
    fun lazySetQueuesUntilRead() {
        val set = LazyCollection()
        // Values stay pending until the set is first read; once it has been read, new values join
        // the set directly and nothing is left pending.
        DispatchRunnable(25, set, Source { "a" }).run()
        assertEquals(listOf("a"), set.pending.map { it.get() })
        assertEquals(setOf("a"), set.get())
        DispatchRunnable(25, set, Source { "b" }).run()
        assertEquals(setOf("a", "b") to 0, set.get() to set.pending.size)
    }

    @Test
    fun callableCompletesFutureOnce() {
        val future = TaskFuture()
        // The constructor form with extra arguments also runs the callable; its null result
        // completes the future, and the later "late" result has no effect on it.
        DispatchRunnable(Callable { null }, Carrier(0, future), "extra", 99).run()
        DispatchRunnable(99, Callable { "late" }, Carrier(0, future)).run()
        assertNull(future.get())
        val failed = TaskFuture()
        // A failing callable fails the future, and get surfaces the failure as an
        // ExecutionException.
        DispatchRunnable(99, Callable { throw IllegalStateException("no") }, Carrier(0, failed)).run()
        assertEquals("no", assertThrows(ExecutionException::class.java) { failed.get() }.cause!!.message)
    }
}

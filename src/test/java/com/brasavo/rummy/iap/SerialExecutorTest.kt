package com.brasavo.rummy.iap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in Robolectric's sandbox, where the coroutines library finds the Android classes it reads. */
@RunWith(RobolectricTestRunner::class)
class SerialExecutorTest {
    private fun withExecutor(block: suspend CoroutineScope.(SerialExecutor) -> Unit) = runBlocking {
        // This Job replaces runBlocking's, so work in the scope is not its child and is not waited
        // for; cancelling it in finally keeps that work from outliving the test.
        val loop = Job()
        try {
            block(SerialExecutor(CoroutineScope(coroutineContext + loop)))
        } finally {
            loop.cancel()
        }
    }

    @Test
    fun runsOneAtATimeInOrder() = withExecutor { executor ->
        val order = mutableListOf<String>()
        // The first block sleeps 50 ms, yet the second still waits for it: they run one at a time
        // in the order submitted.
        val first = async { executor.execute { delay(50); order.add("first"); 1 } }
        val second = async { executor.execute { order.add("second"); 2 } }
        assertEquals(listOf(1, 2), listOf(first.await(), second.await()))
        assertEquals(listOf("first", "second"), order)
    }

    @Test
    fun passesErrorsToTheCallerAndKeepsRunning() = withExecutor { executor ->
        val failed = runCatching { executor.execute<Int> { throw IllegalStateException("bad") } }
        assertEquals("bad", failed.exceptionOrNull()?.message)
        // After a failure the executor still takes and runs work.
        assertEquals(3, executor.execute { 3 })
    }
}

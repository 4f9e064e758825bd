/*
 * Runs suspend functions strictly one at a time, in the order they were queued. They pass through
 * an unbounded channel to a single coroutine launched in the given scope. scheduleToExecute only
 * queues a function. execute also suspends the caller until its function has run, then returns the
 * result or rethrows the error.
 */
package com.brasavo.rummy.iap

import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** Executes scheduled functions one at a time. */
class SerialExecutor(scope: CoroutineScope) {
    /**
     * Int.MAX_VALUE is the unbounded capacity, so a send never fails because the queue is full.
     */
    private val channel = Channel<suspend () -> Unit>(
        capacity = Int.MAX_VALUE
    )

    init {
        // Runs the queued functions one after another in the given scope.
        scope.launch {
            for (function in channel) {
                function()
            }
        }
    }

    @Throws(SchedulingException::class)
    fun scheduleToExecute(request: suspend () -> Unit) {
        val result = channel.trySend(request)
        if (!result.isSuccess) {
            throw SchedulingException()
        }
    }

    /**
     * Executes a function and resumes afterwards or throws exception.
     */
    suspend fun <R> execute(function: suspend () -> R): R = suspendCancellableCoroutine { continuation ->
        val scheduleToExecute = channel.trySend {
            // The function runs later on the consumer coroutine, not on the caller's coroutine.
            resume(continuation, function)
        }
        if (!scheduleToExecute.isSuccess) {
            continuation.resumeWithException(
                SchedulingException()
            )
        }
    }

    private suspend fun <R> resume(continuation: CancellableContinuation<R>, function: suspend () -> R) {
        try {
            // A CancellationException cancels the waiting caller. Any other exception is rethrown
            // in the caller instead of ending the consumer loop.
            continuation.resume(function())
        } catch (e: CancellationException) {
            continuation.cancel(e)
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }
    }

    class SchedulingException : Exception()
}

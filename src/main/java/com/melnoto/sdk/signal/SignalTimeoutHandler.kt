/*
 * Turns a task outcome into a signals callback. On success it forwards the collector's signals and
 * messages. On timeout it first appends a timeout message and forwards them, then marks the
 * collector done.
 */
package com.melnoto.sdk.signal

import com.melnoto.sdk.RTBDSPSignalCollector
import com.melnoto.sdk.util.TaskState

internal class SignalTimeoutHandler(private val signalsCallback: (Map<String, String>, List<String>) -> Unit,
                                    private val collector: RTBDSPSignalCollector) : (TaskState) -> Unit {

    override fun invoke(state: TaskState) {
        when (state) {
            TaskState.SUCCESS -> signalsCallback(collector.signals, collector.messages)
            TaskState.TIMEOUT -> {
                collector.messages.add("Remaining tasks timed out.")
                signalsCallback(collector.signals, collector.messages)
                collector.done = true
            }
        }
    }
}

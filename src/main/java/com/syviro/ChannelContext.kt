/*
 * Gives each channel subclass a pool of three daemon threads named after the channel, and a
 * coroutine scope on that pool. Because the scope uses a SupervisorJob, one failing coroutine does
 * not cancel the others.
 */
package com.syviro

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

abstract class ChannelContext(channelName: String) {
    /**
     * Numbers pool threads from 1, in creation order.
     */
    val threadNo = AtomicInteger()
    val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(3) { runnable ->
        Thread(runnable, "$channelName-${threadNo.incrementAndGet()}").apply {
            isDaemon = true
        }
    }
    protected val dispatcher = executor.asCoroutineDispatcher()
    private val job = SupervisorJob()
    protected val scope = CoroutineScope(dispatcher + job)
}
